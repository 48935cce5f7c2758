package mail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A message store on a server: the tree of folders of one account. */
public abstract class MailStore extends Connection {
    public MailSession session;

    protected MailStore(MailSession session, boolean ssl, boolean starttls, int connectTimeout, int readTimeout,
                        boolean logCommands) {
        super(ssl, starttls, connectTimeout, readTimeout, logCommands);
        this.session = session;
    }

    /** The top of the folder tree; getSubfolder(name) on it gives top-level folders. */
    public abstract Folder getRootFolder() throws MailException;

    /** All folders of the store when all is set, else only the subscribed ones. */
    public abstract Collection getFolders(boolean all) throws MailException;

    /** Hears about changes a server reports on an open folder. */
    public interface StoreListener {
        void messagesAdded(Folder folder, Object range);

        void flagsChanged(int uid, FlagChange flags);

        void messagesRemoved(boolean byUid, Collection numbers);
    }

    /** A change to pass to every listener of a folder; see Folder.notifyListeners. */
    public abstract static class StoreEvent {
        private final List listeners;

        protected StoreEvent(List listeners) {
            this.listeners = listeners;
        }

        protected abstract void deliver(StoreListener listener);

        void dispatch() {
            if (listeners == null) return;
            // a copy, so that a listener may remove itself
            for (Object l : new ArrayList(listeners)) deliver((StoreListener) l);
        }
    }

    /** New messages; range is the store's set of their message numbers. */
    public static class MessageAddedEvent extends StoreEvent {
        public final Folder folder;
        public final Object range;

        public MessageAddedEvent(Folder folder, List listeners, Object range) {
            super(listeners);
            this.folder = folder;
            this.range = range;
        }

        @Override
        protected void deliver(StoreListener listener) {
            listener.messagesAdded(folder, range);
        }
    }

    public static class MessageChangedEvent extends StoreEvent {
        public final int uid;
        public final FlagChange flags;

        public MessageChangedEvent(List listeners, int uid, FlagChange flags) {
            super(listeners);
            this.uid = uid;
            this.flags = flags;
        }

        @Override
        protected void deliver(StoreListener listener) {
            listener.flagsChanged(uid, flags);
        }
    }

    /** Expunged messages, by UID or by message number. */
    public static class MessageRemovedEvent extends StoreEvent {
        public final boolean byUid;
        public final Collection numbers;

        public MessageRemovedEvent(List listeners, boolean byUid, Collection numbers) {
            super(listeners);
            this.byUid = byUid;
            this.numbers = numbers;
        }

        @Override
        protected void deliver(StoreListener listener) {
            listener.messagesRemoved(byUid, numbers);
        }
    }
}
