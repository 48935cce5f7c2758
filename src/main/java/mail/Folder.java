package mail;

import java.util.Collection;

/**
 * A folder (mailbox) of a store. Subclasses implement it for one protocol; the tasks of the
 * application work through this type and cast only for protocol extras.
 */
public abstract class Folder {
    public MailStore store;

    protected Folder(MailStore store) {
        this.store = store;
    }

    /** UIDs that a copy or an append gave the messages in the destination, in input order. */
    public static class CopyUidResult {
        public int uidValidity;
        public Object[] destUids;
    }

    /** Called for each message whose items fetchItems has loaded. */
    public interface FolderCallbacks {
        void messageAdded();
    }

    /** The folder is not open, or its connection was lost. */
    public static class FolderClosedException extends MailException {
        private final Folder folder;

        public FolderClosedException(Folder folder) {
            this(folder, "Folder is closed");
        }

        public FolderClosedException(Folder folder, String message) {
            super(message);
            this.folder = folder;
        }

        public Folder getFolder() {
            return folder;
        }
    }

    public static class FolderNotFoundException extends MailException {
        public FolderNotFoundException(String message) {
            super(message);
        }
    }

    /** Creates the folder; type bit 1: it holds messages, bit 2: it holds folders. */
    public abstract void create(int type) throws MailException;

    public abstract void delete() throws MailException;

    public abstract boolean exists() throws MailException;

    /** Loads the items of the profile for the messages in one go, calling back once per message. */
    public abstract void fetchItems(Collection messages, FetchProfile profile, FolderCallbacks callbacks)
            throws MailException;

    /** The folder of that name inside this one. */
    public abstract Folder getSubfolder(String name) throws MailException;

    public abstract void open() throws MailException;

    public abstract boolean isOpen();

    /** Closes the folder; expunge removes messages marked deleted first. */
    public void close(boolean expunge) throws MailException {
    }

    /** Closes the folder if it is open, without expunging. */
    public abstract void forceClose() throws MailException;

    public abstract int getMessageCount() throws MailException;

    public abstract String getName();

    /** The flags the folder can store, or null when it keeps none. */
    public abstract FlagChange getFlags();

    /** Special use: 0 none, 2 Drafts, 3 Sent, 4 Trash, 5 Junk, 6 Flagged. */
    public abstract byte getType() throws MailException;

    /** Bit 1: holds messages, bit 2: holds folders. */
    public abstract int getAttributes() throws MailException;

    /** Moves this folder, keeping its name, into the given parent. */
    public abstract void moveTo(Folder parent) throws MailException;

    public abstract void renameInParent(String name) throws MailException;

    /** Sets (set true) or clears the given flags on the messages. */
    public abstract void setFlags(Collection messages, FlagChange flags, boolean set) throws MailException;

    public abstract void setSubscribed(boolean subscribed) throws MailException;

    /** Uploads the messages; null when the server gave no UIDs for them. */
    public abstract CopyUidResult appendMessages(Collection messages, Connection.ProgressListener listener)
            throws MailException;

    /** Copies the messages into dest; here by appending them, stores may do it on the server. */
    public CopyUidResult copyMessages(Collection messages, Folder dest, Connection.ProgressListener listener)
            throws MailException {
        return dest.appendMessages(messages, listener);
    }

    /** Passes an event to its listeners, on the calling thread. */
    protected void notifyListeners(MailStore.StoreEvent event) {
        event.dispatch();
    }

    /** Called when the folder has closed; a subclass that caches per-open state drops it here. */
    protected void notifyClosed() {
    }
}
