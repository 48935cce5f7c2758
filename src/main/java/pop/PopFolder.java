package pop;

import mail.Connection;
import mail.FetchItem;
import mail.FetchProfile;
import mail.FlagChange;
import mail.Folder;
import mail.MailException;
import mail.Message2;
import mail.StoreClosedException;

import unnamed.Pop3Protocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * INBOX of a POP3 store, the only folder POP3 has. Opening it starts a session and lists the
 * messages (STAT, UIDL, LIST). Messages marked deleted are removed with DELE when the changes are
 * stored, and the server commits the removal when the session ends with QUIT.
 */
public class PopFolder extends Folder {
    private final Pop3Protocol protocol;
    /** The messages of the last listing by UIDL; they stay the same objects from session to session. */
    private final Map<String, PopMessage> byUid = new HashMap<>();
    private List<PopMessage> messages;
    private int count;
    /** The session the folder was opened in, -1 when closed. */
    private int openSession = -1;

    public PopFolder(Pop3Protocol store) {
        super(store);
        protocol = store;
    }

    /** Starts a session and lists the messages; messages that are gone are marked expunged. */
    @Override
    public synchronized void open() throws MailException {
        synchronized (protocol) {
            protocol.ensureLoggedIn();
            String stat = protocol.command("STAT");
            count = Integer.parseInt(stat.split(" ")[0]);
            String[] uids = new String[count + 1];
            int[] sizes = new int[count + 1];
            for (String[] f : lines(protocol.commandData("UIDL"))) uids[Integer.parseInt(f[0])] = f[1];
            for (String[] f : lines(protocol.commandData("LIST"))) sizes[Integer.parseInt(f[0])] = Integer.parseInt(f[1]);
            Map<String, PopMessage> old = new HashMap<>(byUid);
            byUid.clear();
            messages = new ArrayList<>(count);
            for (int n = 1; n <= count; n++) {
                PopMessage m = old.remove(uids[n]);
                if (m == null) m = new PopMessage(this, n, uids[n], sizes[n]);
                else m.renumber(n);
                messages.add(m);
                byUid.put(uids[n], m);
            }
            for (PopMessage gone : old.values()) gone.markExpunged();
            openSession = protocol.getSessionCount();
        }
    }

    /** The space-separated fields of each line of a listing. */
    private static List<String[]> lines(byte[] data) {
        List<String[]> list = new ArrayList<>();
        for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2) list.add(f);
        }
        return list;
    }

    @Override
    public synchronized boolean isOpen() {
        return openSession >= 0 && protocol.isConnected() && openSession == protocol.getSessionCount();
    }

    private void checkOpen() throws FolderClosedException {
        if (!isOpen()) throw new FolderClosedException(this);
    }

    /** Ends the session; with expunge the messages marked deleted are removed first. */
    @Override
    public synchronized void close(boolean expunge) throws MailException {
        if (!isOpen()) return;
        List<PopMessage> deleted = new ArrayList<>();
        if (expunge)
            for (PopMessage m : messages) if (m.getFlags().has(FlagChange.FlagType.DELETED)) deleted.add(m);
        storeMessages(deleted, true);
    }

    /** Ends the session; messages only marked deleted stay on the server. */
    @Override
    public synchronized void forceClose() throws MailException {
        openSession = -1;
        protocol.close();
    }

    /**
     * Removes the messages from the server with DELE; with expunge the session ends with QUIT,
     * which commits the removal, and the folder closes.
     */
    public synchronized void storeMessages(Collection msgs, boolean expunge) throws MailException {
        synchronized (protocol) {
            if (!msgs.isEmpty()) checkOpen();
            for (Object o : msgs) {
                PopMessage m = (PopMessage) o;
                if (m.isExpunged()) continue;
                protocol.command("DELE " + m.getNumber());
                m.markExpunged();
                byUid.remove(m.getUid());
            }
            if (expunge) {
                openSession = -1;
                protocol.close();
            }
        }
    }

    /** After a copy (isCopy) the sources stay on the server; after a move they are removed. */
    public void applyPopChanges(List<Message2> msgs, boolean isCopy) throws MailException {
        if (isCopy) {
            FlagChange deleted = new FlagChange();
            deleted.add(FlagChange.FlagType.DELETED);
            for (Message2 m : msgs) m.updateFlags(deleted, false);
        } else {
            storeMessages(msgs, true);
        }
    }

    /**
     * The messages with these UIDLs, in the same order; null for one the server no longer has.
     * notifyProgress is not needed here: the listing is made when the folder opens.
     */
    public synchronized Collection getMessageObjects(Collection<String> uids, boolean notifyProgress) throws MailException {
        checkOpen();
        List<PopMessage> list = new ArrayList<>(uids.size());
        for (String uid : uids) list.add(byUid.get(uid));
        return list;
    }

    /** The message with that UIDL, or null; the folder is opened when it is not. */
    public synchronized Message2 getMessageByUid(String uid) throws MailException {
        if (!isOpen()) open();
        return byUid.get(uid);
    }

    /** Loads the whole messages (RETR) for CONTENT_INFO, else their headers (TOP n 0) for ENVELOPE or HEADERS. */
    @Override
    public void fetchItems(Collection msgs, FetchProfile profile, FolderCallbacks callbacks) throws MailException {
        boolean content = profile.contains(FetchItem.CONTENT_INFO);
        boolean headers = profile.contains(FetchItem.ENVELOPE) || profile.contains(FetchItem.HEADERS);
        for (Object o : msgs) {
            PopMessage m = (PopMessage) o;
            if (content) m.loadContent();
            else if (headers) m.loadHeaders();
            if (callbacks != null) callbacks.messageAdded();
        }
    }

    /** Fetches a whole message (RETR) or its header (TOP n 0), opening a new session when the last has ended. */
    synchronized byte[] fetch(PopMessage m, boolean whole) throws MailException {
        if (!isOpen()) open();
        if (m.isExpunged()) throw new StoreClosedException();
        return protocol.commandData(whole ? "RETR " + m.getNumber() : "TOP " + m.getNumber() + " 0");
    }

    /** POP3 keeps no flags but deletion; others are kept on the messages only. */
    @Override
    public void setFlags(Collection msgs, FlagChange flags, boolean set) throws MailException {
        for (Object m : msgs) ((Message2) m).updateFlags(flags, set);
    }

    @Override
    public FlagChange getFlags() {
        FlagChange f = new FlagChange();
        f.add(FlagChange.FlagType.DELETED);
        return f;
    }

    @Override
    public synchronized int getMessageCount() throws MailException {
        checkOpen();
        return count;
    }

    @Override
    public String getName() {
        return "INBOX";
    }

    /** INBOX stands for itself; POP3 has no other folder. */
    @Override
    public Folder getSubfolder(String name) throws MailException {
        if ("INBOX".equalsIgnoreCase(name)) return this;
        throw new FolderNotFoundException(name);
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public byte getType() {
        return 0;
    }

    @Override
    public int getAttributes() {
        return 1;
    }

    @Override
    public void create(int type) throws MailException {
        throw unsupported();
    }

    @Override
    public void delete() throws MailException {
        throw unsupported();
    }

    @Override
    public void moveTo(Folder parent) throws MailException {
        throw unsupported();
    }

    @Override
    public void renameInParent(String name) throws MailException {
        throw unsupported();
    }

    @Override
    public void setSubscribed(boolean subscribed) {
    }

    @Override
    public CopyUidResult appendMessages(Collection msgs, Connection.ProgressListener listener) throws MailException {
        throw unsupported();
    }

    private static MailException unsupported() {
        return new MailException("POP3 has only the folder INBOX");
    }
}
