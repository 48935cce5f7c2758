/*
 * Presents one IMAP mailbox as a Folder and runs each operation either on the folder's own
 * selected connection, held in storeProtocol from open until close, or on a connection borrowed
 * from the store for a single action. executeWithProtocol chooses between the two, and getProtocol
 * always ends a running IDLE before it hands out the selected connection. Unsolicited server
 * responses reach handleResponse, which keeps messageCount and the sequence-to-UID cache current
 * and tells registered listeners about added, removed and re-flagged messages. Two monitors guard
 * the shared state: the instance monitor for folder fields and lock for traffic on the selected
 * connection and the IDLE handshake. Methods here that hold both take the instance monitor before
 * lock.
 */
package mail.imap;

import app.util.AppUtils;

import mail.MessageDroppedException;

import mail.Connection;
import mail.FetchItem;
import mail.FetchProfile;
import mail.FlagChange;
import mail.Folder;
import mail.InternetHeaders;
import mail.MailException;
import mail.Message2;
import mail.MessageSink;
import mail.NoMessagesException;
import mail.SearchTerm;
import mail.StoreClosedException;
import mail.MailStore;

import android.util.SparseIntArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class ImapFolder extends Folder implements ImapResponse.ResponseHandler {
    /**
     * Lazily built map from a special-use attribute name, without its leading backslash, to the
     * type byte that getType returns; getSpecialUseTypes fills it once under the class monitor.
     */
    private static Map specialUseTypes;
    private final boolean debugMode;
    /**
     * Guards every command on the selected connection and the IDLE handshake; idleOp and
     * waitForIdle wait on it, and idleWithListener calls notifyAll on it when IDLE ends.
     */
    protected final Object lock = new Object();
    /**
     * Permanent flags from the last SELECT; null until open succeeds, and appendMessagesImpl
     * treats null as a folder that accepts no user keywords.
     */
    protected FlagChange flags;
    protected String fullName;
    /**
     * Cached result of the last existence check; checkExists asks the server only while this is
     * false.
     */
    protected boolean exists;
    private boolean debugOn;
    protected PrintStream debugOut;
    /**
     * Starts true, open clears it and closeFolder sets it, while resetFolderState leaves it alone;
     * so open false with closed false marks a lost connection, which handleProtocolError reports
     * as a folder failure.
     */
    private boolean closed = true;
    /**
     * Last STATUS result, reused by getFolderStatus for one second after statusTime.
     */
    private ImapProtocol.StatusResult cachedStatus;
    private long statusTime;
    private boolean open;
    private boolean readOnly;
    /**
     * Attribute strings from the last LIST reply; null means they have not been loaded, and
     * exists, open and resetFolderState reset it.
     */
    protected Collection listInfo;
    // bit 1: can hold messages, bit 2: can hold folders
    protected int attributes;
    protected ImapStore store;
    /**
     * Volatile so handleResponse can test for null without the instance monitor; addListener
     * creates the list on first use.
     */
    private volatile List listeners;
    /**
     * Connection on which this folder is selected; non-null only between a successful open and
     * releaseStoreProtocol, and executeWithProtocol prefers it over borrowing one.
     */
    protected ImapProtocol storeProtocol;
    // 0: not idling, 1: IDLE started, 2: IDLE being ended
    private int idleState = 0;
    /**
     * Minus one until open copies the SELECT count; EXISTS responses only raise it and each
     * EXPUNGE lowers it by one.
     */
    private volatile int messageCount = -1;
    private int uidValidity = -1;
    /**
     * Holds a UID as an unsigned 32-bit value in a long; updateUidNext keeps it one above the
     * highest UID seen.
     */
    private volatile long uidNext = -1;
    /**
     * Turned off while expunge runs, so the untagged EXPUNGE replies produce no per-message
     * notifications and expunge can send one batched notification afterwards.
     */
    private boolean expungeEnabled = true;
    /**
     * Cache from message sequence number to UID, filled by fetches and UID lookups and dropped
     * when the folder state is reset.
     */
    protected SeqUidMap uidMap;
    /**
     * Hierarchy delimiter; the value (char) -1 makes getSeparator ask the server for it.
     */
    protected char separator;

    /**
     * The base constructor runs before the null check, so a null name still reaches Folder before
     * this throws; the debug flag and debug stream are read once here.
     */
    protected ImapFolder(String name, char delim, ImapStore store) {
        super(store);
        this.store = store;
        if (name == null) throw new NullPointerException("Folder name is null");

        fullName = name;
        separator = delim;
        debugMode = ImapStore.isDebug();
        debugOut = this.store.session.getDebugOut();
    }

    /**
     * Throws any Throwable, checked ones included, from methods that declare none: the unchecked
     * cast to T is erased, and the RuntimeException return type lets callers write throw
     * rethrow(t) so the compiler sees the branch end. It never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable toRethrow) throws T {
        throw (T) toRethrow;
    }

    /**
     * Collects the sequence numbers from getMessageNumber of the messages that are not expunged
     * and that the filter accepts; a null filter accepts every message.
     */
    private static SeqRange collectUids(Collection messages, MessageMatcher filter) {
        SeqRange range = new SeqRange();
        for (Message2 m : (Collection<Message2>) messages) {
            IMAPMessage message = (IMAPMessage) m;
            if (!message.isExpunged() && (filter == null || filter.matches(message))) {
                range.add(message.getMessageNumber());
            }
        }
        return range;
    }

    /**
     * Like collectUids but reads the sequenceNumber field, which getUid and newMessage fill with a
     * UID; a zero there is logged and left out of the range.
     */
    private static SeqRange collectUidSet(Collection messages, MessageMatcher filter) {
        SeqRange range = new SeqRange();
        for (Message2 m : (Collection<Message2>) messages) {
            IMAPMessage message = (IMAPMessage) m;
            if (!message.isExpunged() && (filter == null || filter.matches(message))) {
                int uid = message.sequenceNumber;
                if (uid != 0)
                    range.add(uid);
                else AppUtils.logError("toUidSet: zero UID");

            }
        }
        return range;
    }

    /**
     * Static forwarder that FetchHandler uses to raise the UID high-water mark of its enclosing
     * folder.
     */
    static void updateUidNextFor(ImapFolder folder, int uid) {
        folder.updateUidNext(uid);
    }

    /**
     * The mask reads the int as unsigned, so a UID above 2^31 still compares correctly; with
     * uidNext 40, UID 41 sets it to 42 and UID 39 leaves it unchanged.
     */
    private void updateUidNext(int uid) {
        if ((((long) uid) & 0xffffffffl) >= uidNext) {
            uidNext = (((long) uid) & 0xffffffffl) + 1;
        }
    }

    /**
     * Requires a non-empty collection, because the first element is read without a check. It
     * uploads the messages one at a time and returns one AppendResult per message that was not
     * dropped, in input order, reporting byte-weighted progress through the listener.
     */
    private synchronized Collection appendMessagesImpl(Collection messages, Connection.ProgressListener listener) throws MailException {
        checkExists();

        FetchProfile fetchProfile = null;
        // Only the first message's folder decides whether to prefetch; with an IMAP source, size,
        // envelope and flags come in one FETCH instead of a server round trip per getter.
        Folder sourceFolder = ((Message2) messages.iterator().next()).folder;

        if (sourceFolder instanceof ImapFolder) {
            fetchProfile = new FetchProfile();
            fetchProfile.add(FetchItem.SIZE);
            fetchProfile.add(FetchItem.ENVELOPE);
            fetchProfile.add(FetchItem.FLAGS);

            sourceFolder.fetchItems(messages, fetchProfile, null);
        }

        long totalSize = 0;
        for (Message2 message : (Collection<Message2>) messages) {
            totalSize += message.getSize();
        }

        String tempPrefix = store.session.getTempPrefix();

        final Collection result = new ArrayList(messages.size());

        long currentSize = 0;

        for (Message2 message : (Collection<Message2>) messages) {
            final int msgSize = message.getSize();
            long nextSize = msgSize + currentSize;

            // Each message owns a slice of the progress bar in proportion to its size; with sizes
            // 100 and 300, the second message starts at 0.25 with share 0.75, so its progress 0.5
            // reports 0.25 + 0.375 = 0.625.
            final Connection.ProgressListener progressListener;
            if (listener != null) {
                final float total = (float) totalSize;
                final float progressBase = currentSize / total;
                final float msgShare = msgSize / total;
                progressListener = progress -> listener.onProgress(progressBase + msgShare * progress);
            } else {
                progressListener = null;
            }

            final MessageSink sink;

            // A message the sink refuses is skipped and adds no result, which makes appendMessages
            // see a short collection and return null.
            try {
                sink = new MessageSink(message, tempPrefix, progressListener);
            } catch (MessageDroppedException ignore) {
                continue;
            } catch (IOException e) {
                throw new MailException("IOException while appending messages", e);
            }

            // The APPEND date is the received date, falling back to the sent date; it may still be
            // null.
            Date d = message.getReceivedDate();
            if (d == null) d = message.getSentDate();

            final FlagChange mmFlags = message.getFlags();
            // When the folder's permanent flags lack the user-keyword flag, or are unknown because
            // the folder was never opened, user flags the folder does not list are removed from
            // the set sent with APPEND.
            FlagChange fFlags = getFlags();
            if (fFlags == null || !fFlags.has(FlagChange.FlagType.USER)) {
                String[] flags = mmFlags.getUserFlags();
                for (String r : flags) {
                    if (fFlags == null || !fFlags.hasCustom(r))
                        mmFlags.removeUserFlag(r);
                }
            }

            final Date dateReceived = d;

            ImapProtocol.AppendResult r;
            // The sink is closed in finally, so its temporary data is released whether the append
            // succeeds or throws.
            try {
                r = (ImapProtocol.AppendResult)
                        executeChecked(p -> appendOp(mmFlags, dateReceived, sink, p));
            } finally {
                sink.close();
            }
            result.add(r);
            // dropped messages do not advance the progress base
            currentSize = nextSize;
        }

        return result;
    }

    public synchronized void addListener(MailStore.StoreListener l) {
        if (listeners == null) listeners = new ArrayList();

        listeners.add(l);
    }

    /**
     * close true hands the selected connection back to the store for reuse and false terminates
     * it; then the cached mailbox state is cleared. closed is left as it was, so a reset caused by
     * BYE still counts as a lost connection.
     */
    private void resetFolderState(boolean close) {
        releaseStoreProtocol(close);

        uidMap = null;
        exists = false;
        listInfo = null;
        open = false;

        idleState = 0;
        notifyClosed();
    }

    private Object appendOp(FlagChange flags, Date dateReceived, MessageSink sink, ImapProtocol p) throws ImapProtocol.ProtocolException, ImapProtocol.NotFoundException, ImapProtocol.ConnectionException {
        return p.append(fullName, flags, dateReceived, sink);
    }

    /**
     * Bit 1 of type asks for message storage and bit 2 for subfolders. Without bit 1 the name is
     * created with a trailing separator, so type 2 for Work creates Work/; type 1 creates Work;
     * type 3 creates Work and then LISTs it, deleting it and failing when the server does not
     * report that it can have children.
     */
    private Object createFolderOp(int type, char separator, ImapProtocol p) throws ImapProtocol.ResponseException {
        if ((type & 1) == 0) {
            p.create(fullName + separator);
        } else {
            p.create(fullName);
            if ((type & 2) != 0) {
                List list = p.list("", fullName);
                if (!list.isEmpty() && !((ImapProtocol.ListInfo) list.get(0)).hasChildren) {
                    p.delete(fullName);
                    throw new ImapProtocol.ResponseException("Unsupported folder type");
                }
            }
        }

        return Boolean.TRUE;
    }

    private Object deleteOp(ImapProtocol p) throws ImapProtocol.ProtocolException, ImapProtocol.NotFoundException, ImapProtocol.ConnectionException {
        p.delete(fullName);
        return Boolean.TRUE;
    }

    /**
     * Only used to learn the separator; revision-1 servers get the folder as the reference with an
     * empty pattern, older ones a LIST of the name itself.
     */
    private Object listOp(ImapProtocol p) throws ImapProtocol.ProtocolException, ImapProtocol.NotFoundException, ImapProtocol.ConnectionException {
        return p.isRev1()
                ? p.list(fullName, "")
                : p.list("", fullName);
    }

    /**
     * Runs under lock on the selected connection. The first caller starts IDLE and gets TRUE. A
     * caller arriving while IDLE is already running waits until the reading thread ends it and
     * gets FALSE, so only one thread reads IDLE responses.
     */
    private Object idleOp(ImapProtocol p) throws ImapProtocol.ProtocolException, ImapProtocol.NotFoundException, ImapProtocol.ConnectionException {
        if (idleState == 0) {
            p.startIdle();
            idleState = 1;
            return Boolean.TRUE;
        } else {
            try {
                lock.wait();
            } catch (InterruptedException ignore) {
            }
            return Boolean.FALSE;
        }
    }

    /**
     * fullName changes only after the server accepted the rename, so a failed RENAME leaves the
     * folder's name untouched.
     */
    private Object renameOp(String newName, ImapProtocol p) throws ImapProtocol.ProtocolException, ImapProtocol.NotFoundException, ImapProtocol.ConnectionException {
        p.rename(fullName, newName);
        fullName = newName;
        return Boolean.TRUE;
    }

    /**
     * Returns null; runProtocolAction ignores the result, so the null does not signal failure.
     */
    private Object subscribeOp(boolean subscribe, ImapProtocol p) throws ImapProtocol.ProtocolException, ImapProtocol.NotFoundException, ImapProtocol.ConnectionException {
        if (subscribe) p.subscribe(fullName);
        else p.unsubscribe(fullName);
        return null;
    }

    /**
     * getProtocol ends any running IDLE before the connection state is read.
     */
    public boolean isConnected() {
        synchronized (lock) {
            return getProtocol().isConnected();
        }
    }

    public synchronized SeqRange searchUids(SearchTerm term) throws MailException {
        return searchUidsByString(ImapProtocol.SearchBuilder.build(term));
    }

    /**
     * A NotFoundException is swallowed, so acting on a folder the server does not know quietly
     * does nothing; connection errors become folder or store closed exceptions through
     * handleProtocolError.
     */
    private void runProtocolAction(FolderAction action) throws MailException {
        try {
            executeWithProtocol(action);
        } catch (ImapProtocol.NotFoundException ignore) {
        } catch (ImapProtocol.ConnectionException e) {
            handleProtocolError(e);
        } catch (ImapProtocol.ResponseException e) {
            throw new MailException(e);
        }
    }

    /**
     * Requires a closed, existing folder. The new name is the target path, the separator and the
     * leaf, so target Archive with separator / and name Q1 gives Archive/Q1, while an empty target
     * path gives just Q1. Clearing exists and listInfo afterwards makes the next check re-list
     * under the new name.
     */
    private synchronized void renameTo(ImapFolder target, String targetName) throws MailException {
        checkNotOpen();
        checkExists();

        String targetPath = target.getFullName();

        if (!targetPath.isEmpty()) targetPath += getSeparator();

        final String newName = targetPath + targetName;

        Object status;

        try {
            status = executeWithProtocol(p -> renameOp(newName, p));
        } catch (ImapProtocol.ResponseException e) {
            throw new MailException(e.getResponse().getText());
        }

        if (status == null) throw new MailException("Rename failed");

        exists = false;
        listInfo = null;
    }

    /**
     * One unit of server work; executeWithProtocol decides whether it runs on the selected
     * connection or on a borrowed one.
     */
    public interface FolderAction {
        Object execute(ImapProtocol p) throws ImapProtocol.ResponseException;
    }

    /**
     * Brackets each blocking read of an IDLE response in idleWithListener; afterOp runs even when
     * the read throws.
     */
    public interface FolderListener {
        void beforeOp(ImapFolder folder);

        void afterOp(ImapFolder folder);
    }

    private void notifyAdded(SeqRange range) {
        if (listeners == null) return;
        notifyListeners(new MailStore.MessageAddedEvent(this, listeners, range));
    }

    private void notifyFlagsChanged(int number, FlagChange flags) {
        if (listeners == null) return;
        notifyListeners(new MailStore.MessageChangedEvent(listeners, number, flags));
    }

    /**
     * uid tells listeners whether numbers holds UIDs or sequence numbers; this file always passes
     * true.
     */
    private void notifyRemoved(boolean uid, Collection numbers) {
        if (listeners == null) return;
        notifyListeners(new MailStore.MessageRemovedEvent(listeners, uid, numbers));
    }

    /**
     * Detaches this folder from the connection's response dispatch first. release true returns the
     * connection to the store; false terminates it and reports null to the store. Does nothing
     * when no connection is held.
     */
    private void releaseStoreProtocol(boolean release) {
        if (storeProtocol != null) {
            storeProtocol.removeFolder(this);
            if (release) store.returnProtocol(this, storeProtocol);
            else {
                storeProtocol.terminate();
                store.returnProtocol(this, null);
            }
            storeProtocol = null;
        }
    }

    public synchronized void removeListener(MailStore.StoreListener l) {
        if (listeners != null) listeners.remove(l);
    }

    /**
     * Requires an open folder; the search runs on the selected connection after any IDLE has
     * ended.
     */
    public synchronized SeqRange searchUidsByString(String criteria) throws MailException {
        checkOpen();

        try {
            synchronized (lock) {
                return getProtocol().search(criteria);
            }
        } catch (ImapProtocol.ResponseException e) {
            throw new MailException(e);
        }
    }

    protected void checkNotOpen() {
        if (open)
            throw new IllegalStateException("This operation is not allowed on an open folder");
    }

    protected void checkExists() throws MailException {
        if (!exists && !exists())
            throw new FolderNotFoundException("Folder " + fullName + " doesn't exist");
    }

    /**
     * The closed-folder exception is routed through rethrow so it leaves this method, which
     * declares no exceptions.
     */
    protected void checkOpen() {
        try {
            if (!open)
                throw new FolderClosedException(this, "Lost folder connection to server");
        } catch (Throwable t) {
            throw rethrow(t);
        }

    }

    /**
     * Blocks until any running IDLE has ended; it takes only lock, not the instance monitor.
     */
    public void awaitIdle() {
        synchronized (lock) {
            waitForIdle();
        }
    }

    /**
     * A second close throws, because the first sets closed while open goes false. When open, IDLE
     * is ended first; then force terminates the connection, and otherwise the branches depend on a
     * full pool, expunge or readOnly, and UNSELECT support.
     */
    void closeFolder(boolean expunge, boolean force) throws MailException {
        synchronized (lock) {
            if (!open && closed)
                throw new IllegalStateException("This operation is not allowed on a closed folder");
            closed = true;

            if (open) {
                try {
                    waitForIdle();

                    if (force) {
                        if (debugOn)
                            debugOut.println("DEBUG: forcing folder " + fullName + " to close");
                        if (storeProtocol != null)
                            storeProtocol.terminate();
                    } else if (store.isPoolFull()) {
                        if (debugOn)
                            debugOut.println("DEBUG: pool is full, not adding an Authenticated connection");
                        if (expunge) storeProtocol.logout();
                        ImapProtocol protocol = storeProtocol;
                        if (protocol != null) protocol.close();
                    } else if (expunge || readOnly) {
                        ImapProtocol protocol = storeProtocol;
                        if (protocol != null) protocol.logout();
                    } else {
                        try {
                            ImapProtocol protocol = storeProtocol;
                            if (protocol != null) {
                                if (protocol.hasCapability("unselect")) {
                                    storeProtocol.unselect();
                                } else {
                                    storeProtocol.examine(fullName);
                                    protocol = storeProtocol;
                                    if (protocol != null) protocol.logout();
                                }
                            }
                        } catch (ImapProtocol.ResponseException e) {
                            ImapProtocol protocol = storeProtocol;
                            if (protocol != null) protocol.terminate();
                        }
                    }
                } catch (ImapProtocol.ResponseException e) {
                    throw new MailException(e);
                } finally {
                    // Also runs when a command above threw; it is skipped when a BYE received
                    // during closing has already reset the state.
                    if (open) resetFolderState(true);
                }

            }
        }
    }

    /**
     * The given number goes into the sequenceNumber field that getUid and collectUidSet read as a
     * UID, while the constructor receives 0.
     */
    public IMAPMessage newMessage(int number) {
        IMAPMessage message = new IMAPMessage(this, 0);
        message.sequenceNumber = number;
        return message;
    }

    /**
     * With byUid the cache first learns every requested UID: missing ones are fetched in sorted
     * batches of 2000, so 4500 misses become slices 0 to 2000, 2000 to 4000 and 4000 to 4500. The
     * result has one entry per input in the same order, null for a UID the server did not return
     * or for the number 0.
     */
    public synchronized Collection getMessageObjects(Collection numbers, boolean byUid) throws MailException {
        if (byUid) {
            checkOpen();
            try {
                synchronized (lock) {
                    List needed;
                    if (uidMap != null) {
                        needed = new ArrayList();
                        for (int uid : (Collection<Integer>) numbers) {
                            if (!uidMap.containsUid(uid)) needed.add(uid);
                        }
                    } else {
                        // Without a cache, every requested UID is fetched.
                        uidMap = new SeqUidMap();
                        needed = new ArrayList(numbers);
                    }

                    Collections.sort(needed);

                    final int batchSize = 2000;

                    int i = 0;
                    while (i < needed.size()) {
                        int end = Math.min(needed.size(), i + batchSize);
                        List sub = needed.subList(i, end);
                        Collection uidResponses = getProtocol().fetchUidMap(sub);
                        for (FetchResponse.UidItem r : (Collection<FetchResponse.UidItem>) uidResponses) {
                            uidMap.put(r.seqNum, r.uid);
                            updateUidNext(r.uid);
                        }
                        i = end;
                    }
                }
            } catch (ImapProtocol.ConnectionException e) {
                throw new FolderClosedException(this, e.getMessage());
            } catch (ImapProtocol.ResponseException e) {
                throw new MailException(e);
            }
        }

        Collection result = new ArrayList(numbers.size());

        for (Integer number : (Collection<Integer>) numbers) {
            IMAPMessage msg;
            if (byUid) {
                // containsUid scans the cached values, so this costs time linear in the cache size
                // for each number.
                if (uidMap.containsUid(number)) {
                    msg = new IMAPMessage(this, 0);
                } else {
                    msg = null;
                }
            } else {
                if (number != 0) msg = new IMAPMessage(this, 0);
                else msg = null;
            }

            if (msg != null) {
                int m = number;
                msg.sequenceNumber = m;
            }
            result.add(msg);
        }

        return result;
    }

    /**
     * handleProtocolError always throws, so the final return null only satisfies the compiler.
     */
    protected Object executeChecked(FolderAction action) throws MailException {
        try {
            return executeWithProtocol(action);
        } catch (ImapProtocol.ConnectionException e) {
            handleProtocolError(e);
        } catch (ImapProtocol.ResponseException e) {
            throw new MailException(e);
        }

        return null;
    }

    /**
     * Always throws. The failure belongs to the folder when it came from the folder's own
     * connection, or when there is no connection but the folder was not closed deliberately;
     * otherwise the store is reported as closed.
     */
    private synchronized void handleProtocolError(ImapProtocol.ConnectionException e) throws StoreClosedException, FolderClosedException {
        if ((storeProtocol != null && e.getProtocol() == storeProtocol) || (storeProtocol == null && !closed))
            throw new FolderClosedException(this, e.getMessage());
        else
            throw new StoreClosedException(store, e.getMessage());
    }

    public void expunge() throws MailException {
        expunge(null);
    }

    public void expungeUids(Collection messages) throws MailException {
        expunge(messages);
    }

    /** The message with that UID, or null when the folder no longer holds it. */
    public Message2 getMessageByUid(int uid) throws MailException {
        return (Message2) getMessageObjects(Collections.singletonList(uid), true).iterator().next();
    }

    /** NOOP, so the server reports new, changed and removed messages to the listeners. */
    public synchronized void check() throws MailException {
        checkOpen();
        synchronized (lock) {
            try {
                getProtocol().noop();
            } catch (ImapProtocol.ConnectionException e) {
                throw new FolderClosedException(this, e.getMessage());
            } catch (ImapProtocol.ResponseException e) {
                throw new MailException(e);
            }
        }
    }

    /**
     * For a given collection, UIDs are fetched first for messages that lack one, then UID EXPUNGE
     * removes only those; without UIDPLUS it fails rather than sending a plain EXPUNGE, which
     * would remove every message marked deleted. A null collection expunges the whole folder.
     */
    public synchronized void expunge(Collection messages) throws MailException {
        checkOpen();

        Collection removed = null;

        if (messages != null) {
            FetchProfile uidProfile = new FetchProfile();
            uidProfile.add(FetchItem.UID);
            fetchItems(messages, uidProfile, null);
        }

        synchronized (lock) {
            // Restored in finally, so a failing command cannot leave expunge notifications
            // switched off.
            expungeEnabled = false;
            try {
                ImapProtocol protocol = getProtocol();
                if (messages != null) {
                    if (protocol.hasCapability("uidplus")) {
                        SeqRange uids = new SeqRange();
                        for (Message2 message : (Collection<Message2>) messages) {
                            IMAPMessage msg = (IMAPMessage) message;
                            if (!msg.isExpunged()) {
                                uids.add(msg.getSequenceNumber());
                            }
                        }
                        protocol.uidExpunge(uids.toString());
                    } else
                        throw new ImapProtocol.ProtocolException("UID EXPUNGE not supported");
                } else {
                    protocol.expunge();
                }
            } catch (ImapProtocol.NotFoundException e) {
                // A server refusal on a read-only folder gets a message naming the folder.
                if (readOnly)
                    throw new MailException("Cannot expunge READ_ONLY folder: " + fullName);
                throw new MailException(e);
            } catch (ImapProtocol.ConnectionException e) {
                throw new FolderClosedException(this, e.getMessage());
            } catch (ImapProtocol.ResponseException e) {
                throw new MailException(e.getMessage(), e);
            } finally {
                expungeEnabled = true;
            }

            // Collects the known UIDs, skipping -1, for a single removal notification; it is sent
            // after lock is released so listeners do not run while holding the connection lock.
            if (messages != null) {
                removed = new ArrayList(messages.size());
                for (Message2 message : (Collection<Message2>) messages) {
                    int num = ((IMAPMessage) message).getSequenceNumber();
                    if (num != -1) removed.add(num);
                }
            }
        }

        if (removed != null && !removed.isEmpty())
            notifyRemoved(true, removed);
    }

    /**
     * FetchMapHandler creates a message for each answered number inside range, keyed by UID or
     * sequence number. Non-FETCH and skipped responses are queued and replayed through
     * handleResponse after the FETCH completes. A header parse failure recorded by the handler is
     * thrown, and the result holds only messages the server answered.
     */
    public synchronized Collection fetchMessages(SeqRange range, boolean byUid, FetchProfile profile, FolderCallbacks callbacks) {
        try {
            checkOpen();

            final Map map = new HashMap();
            FetchHandler handler = new FetchMapHandler(this, profile, byUid, range, map, callbacks);

            synchronized (lock) {
                getProtocol().fetch(range.toString(), byUid, handler.fetchItems, handler, false);
                if (handler.failure != null) {
                    throw handler.failure;
                }

                handler.flushResponses();
            }

            return map.values();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public void handleResponse(ImapResponse response) {
        // Status-bearing replies go to the store whether tagged or not; a BYE while open resets
        // the folder and discards its connection.
        if (response.isOK() || response.isNO() || response.isBAD() || response.isBYE()) {
            store.notifyResponse(response);
        }

        if (response.isBYE()) {
            if (open) {
                resetFolderState(false);
                return;
            }
        } else if (!response.isOK() && response.isUntagged()) {
            // The count only grows here: from 10, EXISTS 13 sets 13 and reports 11 to 13 as added.
            if (response.isKeyword("EXISTS")) {
                int count = response.number;
                if (count > messageCount) {
                    int start = messageCount;
                    messageCount = count;
                    if (listeners != null)
                        notifyAdded(new SeqRange(start + 1, messageCount));
                }
            } else if (response.isKeyword("EXPUNGE")) {
                int num = response.number;

                Collection uids;
                int uid;

                // The UID must be read before removeSeqNum, which shifts every higher sequence
                // number down by one.
                if (expungeEnabled && (listeners != null) && uidMap != null && ((uid = uidMap.getUid(num)) != -1))
                    uids = Collections.singletonList(uid);
                else
                    uids = null;

                if (uidMap != null)
                    uidMap.removeSeqNum(num);

                messageCount--;

                if (uids != null)
                    notifyRemoved(true, uids);
            } else if (response.isKeyword("FETCH")) {
                FetchResponse fetch = (FetchResponse) response;
                // Only FETCH replies carrying FLAGS produce a notification; the UID comes from the
                // reply, then the cache, and a 0 fallback suppresses the notification.
                FetchResponse.FlagsItem flagsItem = (FetchResponse.FlagsItem) fetch.getItem(FetchResponse.FlagsItem.class);
                if (flagsItem != null) {
                    FetchResponse.UidItem uidItem = (FetchResponse.UidItem) fetch.getItem(FetchResponse.UidItem.class);
                    int uid;
                    if (uidItem != null) {
                        uid = uidItem.uid;
                    } else if (uidMap != null) {
                        uid = uidMap.getUid(fetch.number);
                        if (uid == -1) uid = 0;
                    } else {
                        uid = 0;
                    }

                    if (uid != 0)
                        notifyFlagsChanged(uid, flagsItem.flags);
                }
            }
        }
    }

    /**
     * Returns the LIST attribute strings, loading them when missing, and an empty list when the
     * server did not list the folder.
     */
    public synchronized Collection listMessages() throws MailException {
        checkExists();

        if (listInfo == null) exists();

        return listInfo != null ? listInfo : Collections.EMPTY_LIST;
    }

    @Override
    public synchronized void create(int type) throws MailException {
        char cp;
        // The separator is looked up only for a folder-only create, where createFolderOp appends
        // it; otherwise 0 is passed and unused.
        if ((type & 1) == 0) {
            cp = getSeparator();
        } else {
            cp = 0;
        }

        Object status;
        try {
            status = executeWithProtocol(p -> createFolderOp(type, cp, p));
        } catch (ImapProtocol.ResponseException e) {
            ImapResponse response = e.getResponse();
            String text;
            if (response != null) text = response.getText();
            else text = e.getMessage();
            throw new MailException(text);
        }

        // Success needs both the server's confirmation and a following LIST that finds the folder.
        if (status != null && exists()) return;

        throw new MailException("Failed to create folder");
    }

    @Override
    public synchronized void delete() throws MailException {
        // Requires a closed folder; afterwards the cached existence and attributes are cleared.
        checkNotOpen();
        try {
            if (executeWithProtocol(p -> deleteOp(p)) == null)
                throw new MailException("Deleting failed");
        } catch (ImapProtocol.ResponseException e) {
            throw new MailException(e.getResponse().getText());
        }

        exists = false;
        listInfo = null;
    }

    /**
     * With a selected connection the action runs on it under the instance monitor and lock, after
     * any IDLE ends. Otherwise a connection is borrowed outside the instance monitor and released
     * in finally; if borrowing throws, protocol stays null, equals the absent storeProtocol, and
     * nothing is returned to the store.
     */
    private Object executeWithProtocol(FolderAction action) throws ImapProtocol.ResponseException {
        ImapProtocol protocol = null;
        synchronized (this) {
            if (storeProtocol != null) {
                synchronized (lock) {
                    return action.execute(getProtocol());
                }
            }
        }

        try {
            protocol = borrowProtocol();
            return action.execute(protocol);
        } finally {
            releaseProtocol(protocol);
        }
    }

    private synchronized ImapProtocol borrowProtocol() throws ImapProtocol.ConnectionException {
        if (debugMode)
            debugOut.println("DEBUG: getStoreProtocol() - borrowing a connection");

        return store.getStoreProtocol();
    }

    /**
     * Asks the server only while the separator is unknown; an empty LIST reply falls back to '/',
     * and the result is cached in the field.
     */
    protected synchronized char getSeparator() throws MailException {
        if (separator == (char) -1) {
            List list = (List)
                    executeChecked(p -> listOp(p));

            if (!list.isEmpty())
                separator = ((ImapProtocol.ListInfo) list.get(0)).separator;
            else separator = '/';
        }

        return separator;
    }

    /**
     * Never gives the folder's own selected connection back to the store; that case only writes a
     * debug line.
     */
    private synchronized void releaseProtocol(ImapProtocol protocol) {
        if (protocol != storeProtocol) {
            store.releaseProtocol(protocol);
        } else if (debugOn)
            debugOut.println("DEBUG: releasing our protocol as store protocol?");
    }

    /**
     * LISTs the name and takes the exact match, or the first entry when none matches exactly. The
     * folder adopts the server's spelling and drops one trailing separator, so Work/ with
     * separator / becomes Work. Attribute bits are rebuilt; when the server lists nothing, exists
     * stays true only for an open folder.
     */
    @Override
    public synchronized boolean exists() throws MailException {
        final String pattern = fullName;
        List list = (List)
                executeChecked(p -> p.list("", pattern));

        if (!list.isEmpty()) {
            int index = indexOfFolder(list, pattern);
            ImapProtocol.ListInfo info = (ImapProtocol.ListInfo) list.get(index);
            String name = info.name;
            fullName = name;
            separator = info.separator;

            int len = name.length();
            if (separator != 0 && len > 0 && fullName.charAt(len - 1) == separator) {
                fullName = fullName.substring(0, len - 1);
            }

            attributes = 0;
            if (info.hasChildren) attributes |= 2;
            if (info.canHoldMessages) attributes |= 1;

            exists = true;
            listInfo = info.attributeList;
        } else {
            exists = open;
            listInfo = null;
        }

        return exists;
    }

    /**
     * Answers from the cache when possible, else fetches the UID for seq and caches it; -1 means
     * the server returned no UID.
     */
    public synchronized int getUidForSeqNum(int seq) throws MailException {
        synchronized (lock) {
            SeqUidMap map = uidMap;
            if (map != null) {
                int uid = map.getUid(seq);
                if (uid != -1) return uid;
            }

            try {
                ImapProtocol protocol = getProtocol();
                FetchResponse.UidItem item = protocol.fetchUidFor(seq);
                if (item == null) return -1;
                int uid = item.uid;
                if (uidMap == null) uidMap = new SeqUidMap();
                uidMap.put(seq, uid);
                updateUidNext(uid);
                return uid;
            } catch (ImapProtocol.ConnectionException e) {
                throw new FolderClosedException(this, e.getMessage());
            } catch (ImapProtocol.ResponseException e) {
                throw new MailException(e);
            }
        }
    }

    /**
     * Requires a non-empty collection. If the first message has a sequenceNumber other than -1,
     * all are keyed and fetched by UID, otherwise by sequence number. FlagsFilter drops messages
     * that already hold the requested data, and an empty range returns without a command. UID is
     * always requested because toMessage ignores replies without a UID item.
     */
    @Override
    public synchronized void fetchItems(Collection messages, FetchProfile profile, FolderCallbacks callbacks) {
        try {
            checkOpen();

            final boolean keyByUid = ((IMAPMessage) messages.iterator().next()).sequenceNumber != -1;
            final Map messageMap = new HashMap(messages.size());
            for (Message2 m : (Collection<Message2>) messages) {
                IMAPMessage im = (IMAPMessage) m;
                messageMap.put(keyByUid ? im.sequenceNumber : im.getMessageNumber(), im);
            }

            FetchHandler handler = new FetchHandler(profile) {
                @Override
                protected IMAPMessage toMessage(FetchResponse response) {
                    FetchResponse.UidItem uidItem = (FetchResponse.UidItem) response.getItem(FetchResponse.UidItem.class);
                    if (uidItem != null) {
                        IMAPMessage msg = (IMAPMessage) messageMap.get(keyByUid ? uidItem.uid : response.number);
                        if (callbacks != null)
                            callbacks.messageAdded();
                        return msg;
                    } else return null;
                }
            };

            synchronized (lock) {
                SeqRange range;
                boolean byUid;
                MessageMatcher filter = new FlagsFilter(profile);

                if (((IMAPMessage) messages.iterator().next()).sequenceNumber != -1) {
                    byUid = true;
                    range = collectUidSet(messages, filter);
                } else {
                    byUid = false;
                    range = collectUids(messages, filter);
                }

                if (range.isEmpty())
                    return;

                ImapProtocol protocol = getProtocol();

                String fetchItems = handler.fetchItems;
                if (!profile.contains(FetchItem.UID)) {
                    fetchItems += " UID";
                }

                protocol.fetch(range.toString(), byUid, fetchItems, handler, false);
                if (handler.failure != null) {
                    throw handler.failure;
                } else
                    handler.flushResponses();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The UID is cached in the message. Otherwise checkNotExpunged runs first, since an expunged
     * message's sequence number no longer names it, and the server lookup result is stored in the
     * message and the cache; -1 when unknown.
     */
    public synchronized int getUid(Message2 message) throws MailException {
        if (message.folder != this)
            throw new NoSuchElementException("Message does not belong to this folder");

        checkOpen();

        IMAPMessage m = (IMAPMessage) message;
        int uid = m.getSequenceNumber();
        if (uid == -1) {
            m.checkNotExpunged();
            int seq = m.getMessageNumber();
            uid = getUidForSeqNum(seq);
            if (uid != -1) {
                m.sequenceNumber = uid;
                if (uidMap == null) uidMap = new SeqUidMap();
                uidMap.put(seq, uid);
                updateUidNext(uid);
            }
        }

        return uid;
    }

    /**
     * An open folder answers from its SELECT data; a closed one asks STATUS on a borrowed
     * connection. handleProtocolError always throws, so the final return only satisfies the
     * compiler.
     */
    public synchronized int getUidValidity() throws MailException {
        if (open) return uidValidity;

        ImapProtocol protocol = null;
        try {
            protocol = borrowProtocol();
            ImapProtocol.StatusResult result = protocol.status(fullName, new String[]{"UIDVALIDITY"});
            return result.uidValidity;
        } catch (ImapProtocol.ProtocolException e) {
            throw new MailException("Cannot obtain UIDValidity", e);
        } catch (ImapProtocol.ConnectionException e) {
            handleProtocolError(e);
        } catch (ImapProtocol.ResponseException e) {
            throw new MailException(e.getMessage(), e);
        } finally {
            releaseProtocol(protocol);
        }

        return -1;
    }

    /**
     * Refuses only when LIST data is loaded and lacks the children bit; otherwise the name is
     * built from the separator without asking the server.
     */
    @Override
    public synchronized Folder getSubfolder(String name) throws MailException {
        if (listInfo != null) {
            if (!hasChildren())
                throw new MailException("Cannot contain subfolders");
        }

        char separator = getSeparator();

        ImapStore store = this.store;
        String fullName = this.fullName;

        return store.getFolder(fullName + separator + name, separator);
    }

    /**
     * First, under the instance monitor, idleOp either starts IDLE or waits for another thread's
     * IDLE to end and then returns. Then, without the instance monitor, responses are read and
     * handled until one ends IDLE. Because that monitor is free, other threads can call
     * waitForIdle, which sends the end request and waits on lock until this loop wakes them.
     */
    public void idleWithListener(FolderListener listener) throws MailException {
        synchronized (this) {
            checkOpen();

            final FolderAction startAction = p -> idleOp(p);

            try {
                boolean start = (Boolean) executeWithProtocol(startAction);

                if (!start) return;
            } catch (ImapProtocol.ProtocolException e) {
                throw new MailException(e.getMessage(), e);
            } catch (ImapProtocol.ConnectionException e) {
                handleProtocolError(e);
            } catch (ImapProtocol.ResponseException e) {
                throw new MailException(e);
            }
        }

        while (true) {
            ImapResponse response = null;
            try {
                if (listener != null) {
                    listener.beforeOp(this);
                }
                // Read without lock, so another thread can hold lock in waitForIdle and end IDLE
                // while this read blocks.
                response = storeProtocol.readIdleResponse();
            } finally {
                if (listener != null) {
                    listener.afterOp(this);
                }
            }

            try {
                synchronized (lock) {
                    try {
                        ImapProtocol protocol = storeProtocol;
                        // Each response the connection accepts as part of IDLE keeps the loop
                        // reading; a null response or a rejected one ends IDLE.
                        if (response != null && protocol != null && protocol.handleIdleResponse(response)) {
                            continue;
                        }
                        // Resetting the state and waking waiters under lock releases threads
                        // blocked in waitForIdle or idleOp.
                        idleState = 0;
                        lock.notifyAll();
                    } catch (ImapProtocol.ResponseException e) {
                        // A failing response also resets the state and wakes waiters before the
                        // error propagates, so they do not wait forever.
                        idleState = 0;
                        lock.notifyAll();
                        throw e;
                    }
                }
            } catch (ImapProtocol.ConnectionException e) {
                handleProtocolError(e);
            } catch (ImapProtocol.ResponseException e) {
                throw new MailException(e);
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
            }
            break;
        }
    }

    @Override
    public synchronized void close(boolean expunge) throws MailException {
        // The base class close runs first, then the connection is given up without forcing.
        super.close(expunge);
        closeFolder(expunge, false);
    }

    /**
     * The caller must hold lock, because wait requires it. End of IDLE is requested once, moving
     * the state from 1 to 2, and the thread then waits until the IDLE reader sets it to 0;
     * interrupts are ignored and the loop waits again.
     */
    void waitForIdle() {
        while (idleState != 0) {
            if (idleState == 1) {
                storeProtocol.endIdle();
                idleState = 2;
            }

            try {
                lock.wait();
            } catch (InterruptedException ignore) {
            }
        }
    }

    /**
     * Sends NOOP when the selected connection has been unused for more than one second, so pending
     * EXISTS and EXPUNGE replies arrive before a count or open state is reported; idle for 1500 ms
     * sends it, idle for 400 ms does not.
     */
    private void pollIfStale() throws ImapProtocol.ProtocolException, ImapProtocol.NotFoundException, ImapProtocol.ConnectionException {
        long idleTime = System.currentTimeMillis() - storeProtocol.getLastUsed();
        if (idleTime > 1000) {
            waitForIdle();
            ImapProtocol protocol = storeProtocol;
            if (protocol != null)
                protocol.noop();
        }
    }

    @Override
    public synchronized int getMessageCount() throws MailException {
        // A closed folder asks STATUS, cached for one second; when STATUS fails with a
        // ProtocolException, it EXAMINEs the folder on a borrowed connection instead.
        if (!open) {
            checkExists();
            ImapProtocol protocol = null;
            try {
                return getFolderStatus().messageCount;
            } catch (ImapProtocol.ProtocolException e) {
                try {
                    protocol = borrowProtocol();
                    ImapProtocol.SelectResult result = protocol.examine(fullName);
                    protocol.logout();
                    return result.messageCount;
                } catch (ImapProtocol.ResponseException e2) {
                    throw new MailException(e2);
                } finally {
                    releaseProtocol(protocol);
                }
            } catch (ImapProtocol.ConnectionException e) {
                throw new StoreClosedException(store, e.getMessage());
            } catch (ImapProtocol.ResponseException e) {
                throw new MailException(e.getMessage(), e);
            }
        }

        // An open folder returns the count kept by handleResponse after a possible NOOP.
        synchronized (lock) {
            try {
                pollIfStale();
                return messageCount;
            } catch (ImapProtocol.ConnectionException e) {
                throw new FolderClosedException(this, e.getMessage());
            } catch (ImapProtocol.ResponseException e) {
                throw new MailException(e.getMessage(), e);
            }
        }
    }

    /**
     * The cache is shared by all callers, so calls within one second of a fetch do not reach the
     * server.
     */
    private ImapProtocol.StatusResult getFolderStatus() throws ImapProtocol.ProtocolException, ImapProtocol.NotFoundException, ImapProtocol.ConnectionException, ImapProtocol.StateException {
        if (cachedStatus != null && (System.currentTimeMillis() - statusTime) < 1000)
            return cachedStatus;

        ImapProtocol protocol = null;
        try {
            protocol = borrowProtocol();
            cachedStatus = protocol.status(fullName, null);
            statusTime = System.currentTimeMillis();
            return cachedStatus;
        } finally {
            releaseProtocol(protocol);
        }
    }

    /**
     * Returns the part after the last separator, or the whole name when there is none, so A/B/C
     * gives C; null when the separator lookup fails.
     */
    @Override
    public synchronized String getName() {
        try {
            String name = fullName;
            char separator = getSeparator();
            int pos = name.lastIndexOf(separator);
            return name.substring(pos + 1);
        } catch (MailException e) {
            return null;
        }
    }

    @Override
    public FlagChange getFlags() {
        return flags;
    }

    /**
     * The first attribute starting with a backslash whose remainder is in the special-use map
     * decides the type, so \Sent gives 3; with no match the result is 0.
     */
    @Override
    public byte getType() throws MailException {
        Map specialTypes = getSpecialUseTypes();
        Collection types = listMessages();

        if (types != null) {
            for (String type : (Collection<String>) types) {
                final int len = type.length();
                if (len >= 1 && type.charAt(0) == '\\') {
                    Byte n = (Byte) specialTypes.get(type.substring(1));
                    if (n != null) {
                        return n;
                    }
                }
            }
        }
        return 0;
    }

    private static synchronized Map getSpecialUseTypes() {
        if (specialUseTypes == null) {
            Map type = new HashMap();
            type.put("Drafts", (byte) 2);
            type.put("Flagged", (byte) 6);
            type.put("Junk", (byte) 5);
            type.put("Sent", (byte) 3);
            type.put("Trash", (byte) 4);
            specialUseTypes = type;
        }

        return specialUseTypes;
    }

    /**
     * open clears listInfo, so the first call after open re-lists the folder; a closed folder
     * lists only when it is not yet known to exist.
     */
    @Override
    public synchronized int getAttributes() throws MailException {
        if (open) {
            if (listInfo == null) exists();
        } else {
            checkExists();
        }
        return attributes;
    }

    /**
     * Polling can deliver a BYE that resets the folder, so the returned flag is read after the
     * poll; errors from the poll are ignored.
     */
    @Override
    public synchronized boolean isOpen() {
        synchronized (lock) {
            if (open) {
                try {
                    pollIfStale();
                } catch (ImapProtocol.ResponseException ignored) {
                }
            }
        }
        return open;
    }

    @Override
    public void moveTo(Folder folder) throws MailException {
        // Keeps the leaf name and places the folder under the given folder, which must be an
        // ImapFolder.
        renameTo((ImapFolder) folder, getName());
    }

    @Override
    public synchronized void open() throws MailException {
        checkNotOpen();

        // The folder registers with the connection before SELECT, so untagged replies sent during
        // SELECT already reach handleResponse.
        storeProtocol = store.getFolderProtocol(this);

        synchronized (lock) {
            storeProtocol.addFolder(this);

            ImapProtocol.SelectResult selected;

            try {
                selected = storeProtocol.select(fullName);
            } catch (ImapProtocol.NotFoundException e) {
                // On a refused SELECT the folder is re-listed only to choose the error: missing
                // folder, folder that cannot hold messages, or the server's text.
                final String message = e.getMessage();

                try {
                    checkExists();
                    if ((attributes & 1) == 0)
                        throw new MailException("folder cannot contain messages");
                    throw new MailException(message, e);
                } catch (FolderNotFoundException e2) {
                    throw new FolderNotFoundException(message);
                } finally {
                    // Runs on every way out of this catch, so the cache is cleared and the
                    // connection returned even though each path throws.
                    exists = false;
                    listInfo = null;
                    attributes = 0;

                    releaseStoreProtocol(true);
                }
            } catch (ImapProtocol.ResponseException e) {
                try {
                    // Any other refusal closes the connection and then terminates it through
                    // releaseStoreProtocol(false), also when the close itself fails.
                    storeProtocol.close();
                } catch (Throwable e1) {
                    releaseStoreProtocol(false);
                    throw new MailException(e.getMessage(), e);
                }
                releaseStoreProtocol(false);
                throw new MailException(e.getMessage(), e);
            }

            open = true;
            closed = false;
            readOnly = selected.readOnly;
            flags = selected.flags;
            messageCount = selected.messageCount;
            uidValidity = selected.uidValidity;
            uidNext = selected.uidNext;
        }

        exists = true;
        listInfo = null;
        // A successful SELECT proves the folder holds messages, so the attributes become bit 1
        // alone until the next LIST.
        attributes = 1;
    }

    @Override
    public synchronized void renameInParent(String name) throws MailException {
        renameTo((ImapFolder) getParentFolder(), name);
    }

    /**
     * An empty collection does nothing, but a collection whose messages are all expunged or lack
     * UIDs throws NoMessagesException.
     */
    @Override
    public synchronized void setFlags(Collection messages, FlagChange flags, boolean set) throws MailException {
        checkOpen();

        if (messages.isEmpty()) return;

        synchronized (lock) {
            try {
                ImapProtocol protocol = getProtocol();
                SeqRange uids = collectUidSet(messages, null);
                if (uids.isEmpty()) {
                    throw new NoMessagesException("Messages have been removed");
                } else {
                    protocol.storeFlags(uids, true, flags, set);
                }
            } catch (ImapProtocol.ConnectionException e) {
                throw new FolderClosedException(this, e.getMessage());
            } catch (ImapProtocol.ResponseException e) {
                throw new MailException(e);
            }
        }
    }

    @Override
    public synchronized void setSubscribed(boolean subscribed) throws MailException {
        final boolean s = subscribed;
        runProtocolAction(p -> subscribeOp(s, p));
    }

    /**
     * The caller must hold lock; any running IDLE ends first, and the result is null when the
     * folder is not open.
     */
    private ImapProtocol getProtocol() {
        waitForIdle();
        return storeProtocol;
    }

    private boolean hasChildren() {
        return (attributes & 2) != 0;
    }

    /**
     * Returns the index of the exact name, or 0 when none matches; for entries A and Work with
     * name Work it returns 1.
     */
    private static int indexOfFolder(List list, String name) {
        int i;
        for (i = 0; i < list.size(); i++) {
            if (((ImapProtocol.ListInfo) list.get(i)).name.equals(name))
                break;
        }

        return i >= list.size() ? 0 : i;
    }

    @Override
    public String toString() {
        String full = getFullName();
        if (full != null) return full;
        else return super.toString();
    }

    synchronized String getFullName() {
        return fullName;
    }

    /**
     * Returns null unless every message was appended and each append reported a result; the UID
     * validity comes from the first result and the UIDs keep input order, so two appends reporting
     * UIDs 8 and 9 give destUids 8, 9.
     */
    @Override
    public synchronized CopyUidResult appendMessages(final Collection messages, Connection.ProgressListener listener) throws MailException {
        Collection results = appendMessagesImpl(messages, listener);
        if (results.size() != messages.size()) return null;

        CopyUidResult result = new CopyUidResult();
        result.uidValidity = -1;
        result.destUids = new Integer[results.size()];

        int i = 0;

        for (ImapProtocol.AppendResult r : (Collection<ImapProtocol.AppendResult>) results) {
            if (r == null) return null;
            if (result.uidValidity == -1) result.uidValidity = r.uidValidity;
            result.destUids[i] = r.uid;
            ++i;
        }

        return result;
    }

    @Override
    public synchronized CopyUidResult copyMessages(Collection messages, Folder destination, Connection.ProgressListener listener) throws MailException {
        // An empty collection returns null; a destination on another store falls back to the base
        // class copy.
        checkOpen();
        if (messages.size() == 0) return null;

        if (destination.store != store)
            return super.copyMessages(messages, destination, listener);

        synchronized (lock) {
            final String name = ((ImapFolder) destination).getFullName();
            try {
                SeqRange range = collectUidSet(messages, null);
                if (range.isEmpty()) throw new NoMessagesException("No messages to copy");
                // Same-store copies run as one UID COPY; the progress listener hears only
                // completion, as 1.
                ImapResponse response = getProtocol().copyUid(range.toString(), name);
                CopyUidResult result = ImapFolder.parseCopyUid(response, messages);

                if (listener != null) listener.onProgress(1);
                return result;
            } catch (ImapProtocol.NotFoundException e) {
                // A refusal mentioning TRYCREATE means the destination is missing and is reported
                // as such.
                if (e.getMessage().contains("TRYCREATE"))
                    throw new FolderNotFoundException(name + " does not exist");
                throw new MailException(e);
            } catch (ImapProtocol.ConnectionException e) {
                throw new FolderClosedException(this, e.getMessage());
            } catch (ImapProtocol.ResponseException e) {
                throw new MailException(e.getMessage(), e);
            }
        }
    }

    public synchronized Folder getParentFolder() throws MailException {
        char separator = getSeparator();
        String fullName = this.fullName;
        int pos = fullName.lastIndexOf(separator);
        if (pos != -1)
            return store.getFolder(fullName.substring(0, pos), separator);
        else return new ImapStore.DefaultFolder(store);
    }

    @Override
    public synchronized void forceClose() throws MailException {
        if (open) close(false);
    }

    /**
     * Builds a folder from a LIST entry, so existence and attributes are known without another
     * LIST.
     */
    protected ImapFolder(ImapProtocol.ListInfo listInfo, ImapStore store) {
        this(listInfo.name, listInfo.separator, store);
        if (listInfo.hasChildren) attributes |= 2;
        if (listInfo.canHoldMessages) attributes |= 1;
        exists = true;
        this.listInfo = listInfo.attributeList;
    }

    /**
     * Expects [COPYUID validity source-set dest-set] in the reply and returns null for any other
     * shape, for counts that differ from the collection size, or for unparsable sets. destUids
     * follows the collection order: UIDs 7 then 5 copied as source 5,7 and destination 20:21 give
     * destUids 21, 20.
     */
    private static CopyUidResult parseCopyUid(ImapResponse response, Collection messages) {
        response.skipSpaces();
        if (!(response.peekChar() == '[' && "COPYUID".equalsIgnoreCase(response.readAtom())))
            return null;

        CopyUidResult result = new CopyUidResult();
        result.uidValidity = (int) response.readNumber();
        final String sourceSet = response.readAtom();
        final String destSet = response.readUntil(']');

        if (response.peekChar() != ']')
            return null;

        try {
            SeqRange source = SeqRange.parse(sourceSet);
            SeqRange dest = SeqRange.parse(destSet);

            final int count = messages.size();

            final int[] sourceArr, destArr;
            try {
                sourceArr = source.toArray();
                destArr = dest.toArray();
            } catch (OutOfMemoryError | NegativeArraySizeException ignore) {
                return null;
            }

            if (source.size() != count || dest.size() != count)
                return null;

            result.destUids = new Integer[count];

            // maps each source UID to its position in the given collection
            SparseIntArray numToIndex = new SparseIntArray();
            int n = 0;
            for (Object message : messages) {
                IMAPMessage m = (IMAPMessage) message;
                numToIndex.append(m.getSequenceNumber(), n);
                ++n;
            }

            for (int i = 0; i < count; ++i) {
                int index = numToIndex.get(sourceArr[i]);
                result.destUids[index] = destArr[i];
            }

            return result;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns a fetch profile into a FETCH item list and applies each reply's items to its message.
     * Responses it cannot use are queued for replay, and a header parse error is kept in failure
     * for the caller to throw. A profile of ENVELOPE and FLAGS gives ENVELOPE INTERNALDATE FLAGS
     * RFC822.SIZE, because an envelope also requests the size.
     */
    private abstract class FetchHandler implements ImapResponse.ResponseHandler {
        final String fetchItems;
        private final boolean wantsFlags;
        private final boolean wantsHeaders;
        private final ImapProtocol.ResponseQueue responses = new ImapProtocol.ResponseQueue();
        MailException failure;

        FetchHandler(FetchProfile profile) {
            StringBuilder fetch = new StringBuilder();
            boolean wantsSize = profile.contains(FetchItem.SIZE);

            if (profile.contains(FetchItem.ENVELOPE)) {
                fetch.append("ENVELOPE INTERNALDATE");
                wantsSize = true;
            }

            wantsFlags = profile.contains(FetchItem.FLAGS);
            if (wantsFlags) {
                if (fetch.length() > 0) fetch.append(' ');
                fetch.append("FLAGS");
            }

            if (profile.contains(FetchItem.CONTENT_INFO)) {
                if (fetch.length() > 0) fetch.append(' ');
                fetch.append("BODYSTRUCTURE");
            }

            if (profile.contains(FetchItem.UID)) {
                if (fetch.length() > 0) fetch.append(' ');
                fetch.append("UID");
            }

            wantsHeaders = profile.contains(FetchItem.HEADERS);
            if (wantsHeaders) {
                if (fetch.length() > 0) fetch.append(' ');
                // Reads storeProtocol, so a handler is only built for an open folder. BODY.PEEK
                // leaves the seen flag unchanged, as the IMAP standard defines.
                if (storeProtocol.isRev1()) fetch.append("BODY.PEEK[HEADER]");
                else fetch.append("RFC822.HEADER");
            }

            if (wantsSize) {
                if (fetch.length() > 0) fetch.append(' ');
                fetch.append("RFC822.SIZE");
            }

            this.fetchItems = fetch.toString();
        }

        protected abstract IMAPMessage toMessage(FetchResponse response);

        @Override
        public void handleResponse(ImapResponse response) {
            if (response == null) {
                return;
            }

            if (!(response instanceof FetchResponse)) {
                responses.add(response);
                return;
            }

            FetchResponse fetch = (FetchResponse) response;
            // A reply numbered 0 names no message, so its items are not applied to one.
            IMAPMessage message = (fetch.number != 0) ? toMessage(fetch) : null;

            boolean skipped = false;

            for (FetchResponse.ResponseItem item = fetch.items; item != null; item = item.next) {
                if (item instanceof FetchResponse.FlagsItem) {
                    // Flags that were not requested or belong to no known message mark the whole
                    // reply for replay, where handleResponse turns them into change notifications.
                    if (!wantsFlags || message == null) {
                        skipped = true;
                        continue;
                    }
                } else if (item instanceof FetchResponse.BodyItem) {
                    if (message == null) continue;
                    ByteArrayInputStream in = ((FetchResponse.BodyItem) item).getStream();
                    InternetHeaders headers = new InternetHeaders();
                    if (in != null) {
                        try {
                            headers.load(in);
                        } catch (MailException e) {
                            // Parsing stops at the first bad header block; the caller throws this
                            // failure after the FETCH.
                            failure = e;
                            return;
                        }
                    }

                    InternetHeaders msgHeaders = message.getHeaders();
                    // Requested or missing headers replace the message's set; otherwise only
                    // headers the message cannot already supply are added.
                    if (msgHeaders == null || wantsHeaders) {
                        message.setHeaders(headers);
                    } else {
                        for (InternetHeaders.Header h : (List<InternetHeaders.Header>) headers.headers) {
                            String name = h.name;
                            if (!message.canProvideHeader(name))
                                msgHeaders.addHeader(name, h.getValue());
                        }
                    }

                    if (wantsHeaders) message.setHeadersLoaded(true);
                }

                if (message != null) item.apply(message);

                // UID items update the folder's cache and UID high-water mark even when no message
                // object matched.
                if (item instanceof FetchResponse.UidItem) {
                    FetchResponse.UidItem uidItem = (FetchResponse.UidItem) item;

                    ImapFolder folder = ImapFolder.this;
                    if (folder.uidMap == null) folder.uidMap = new SeqUidMap();
                    folder.uidMap.put(uidItem.seqNum, uidItem.uid);
                    updateUidNextFor(folder, uidItem.uid);
                }
            }

            if (skipped) responses.add(fetch);
        }

        // hands the deferred responses to the folder's own handler
        void flushResponses() {
            for (Object r : responses) {
                ImapFolder.this.handleResponse((ImapResponse) r);
            }
        }
    }

    /**
     * Creates messages on demand, keyed by UID or sequence number. Replies outside the requested
     * range are ignored, and callbacks hear of each message once, when it is first created with
     * the server's sequence number.
     */
    private class FetchMapHandler extends FetchHandler {
        final ImapFolder folder;
        final boolean byUid;
        final SeqRange range;
        final Map messages;
        final FolderCallbacks callbacks;

        FetchMapHandler(ImapFolder folder, FetchProfile profile, boolean byUid, SeqRange range, Map messages, FolderCallbacks callbacks) {
            super(profile);
            this.folder = folder;
            this.byUid = byUid;
            this.range = range;
            this.messages = messages;
            this.callbacks = callbacks;
        }

        @Override
        protected IMAPMessage toMessage(FetchResponse response) {
            int num;

            if (byUid) {
                FetchResponse.UidItem uidItem = (FetchResponse.UidItem) response.getItem(FetchResponse.UidItem.class);
                if (uidItem == null) return null;

                num = uidItem.uid;
            } else {
                num = response.number;
            }

            SeqRange r = range;
            if (!r.contains(num))
                return null;

            Integer key = num;
            IMAPMessage message = (IMAPMessage) messages.get(key);
            if (message == null) {
                message = new IMAPMessage(folder, response.number);
                messages.put(key, message);
                if (callbacks != null)
                    callbacks.messageAdded();
            }

            return message;
        }
    }

    /**
     * Maps message sequence numbers to UIDs; UID lookups scan all values.
     */
    private static class SeqUidMap {
        private Map map = new HashMap();

        int getUid(int seq) {
            Integer n = (Integer) map.get(seq);
            if (n != null) return n;
            else return -1;
        }

        void put(int key, int value) {
            map.put(key, value);
        }

        public boolean containsUid(int value) {
            return map.containsValue(value);
        }

        // drops a sequence number and shifts the higher ones down by one
        void removeSeqNum(int num) {
            if (!map.containsKey(num)) return;

            Map tmp = new HashMap(map.size() - 1);
            for (Map.Entry src : (Set<Map.Entry>) map.entrySet()) {
                Integer seq = (Integer) src.getKey();
                int s = seq;
                if (s == num) continue;
                Integer value = (Integer) src.getValue();
                if (s > num) {
                    s--;
                    seq = s;
                }
                tmp.put(seq, value);
            }
            map = tmp;
        }

        public boolean containsUid(Integer value) {
            return map.containsValue(value);
        }
    }

    private interface MessageMatcher {
        boolean matches(IMAPMessage message);
    }

    /**
     * Accepts a message that still lacks any item the profile requests, so fetchItems asks only
     * for missing data; with ENVELOPE requested, a message whose envelope is null matches.
     */
    private static class FlagsFilter implements MessageMatcher {
        private final boolean wantEnvelope;
        private final boolean wantFlags;
        private final boolean wantContentInfo;
        private final boolean wantUid;
        private final boolean wantHeaders;
        private final boolean wantSize;

        FlagsFilter(FetchProfile fetchProfile) {
            wantEnvelope = fetchProfile.contains(FetchItem.ENVELOPE);
            wantFlags = fetchProfile.contains(FetchItem.FLAGS);
            wantContentInfo = fetchProfile.contains(FetchItem.CONTENT_INFO);
            wantUid = fetchProfile.contains(FetchItem.UID);
            wantHeaders = fetchProfile.contains(FetchItem.HEADERS);
            wantSize = fetchProfile.contains(FetchItem.SIZE);
        }

        @Override
        public boolean matches(IMAPMessage message) {
            if (wantEnvelope && message.getEnvelope() == null) {
                return true;
            }

            if (wantFlags && message.getFlags() == null) {
                return true;
            }

            if (wantContentInfo && message.getBodyStructure() == null) {
                return true;
            }

            if (wantUid && message.getSequenceNumber() == -1) {
                return true;
            }

            if (wantHeaders && !message.isHeadersLoaded()) {
                return true;
            }

            // A size of -1 marks an unknown size.
            if (wantSize && message.size == -1) {
                return true;
            }
            return false;
        }
    }
}
