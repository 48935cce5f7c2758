package mail.imap;

import app.util.AppUtils;

import mail.FlagChange;
import mail.MessageSink;
import mail.SearchTerm;

import support.DataBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One connection to an IMAP server (RFC 3501): it sends tagged commands, reads their responses
 * and literals, and hands untagged responses to the folder that has selected a mailbox on it.
 * Mailbox names are Unicode here and modified UTF-7 on the wire. The callers serialize commands
 * (ImapFolder holds its lock); only endIdle may be called while another thread reads.
 */
public class ImapProtocol {
    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /** how long an IDLE may wait for news before it is ended and the caller idles anew */
    private static final int IDLE_TIMEOUT = 29 * 60 * 1000;

    private final ImapStore store;
    private final boolean log;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private volatile boolean connected;
    private boolean authenticated;
    private final Set<String> capabilities = new HashSet<>();
    private int tagCounter;
    private volatile long lastUsed = System.currentTimeMillis();
    private final List<ImapFolder> folders = new ArrayList<>();
    /** a BYE read during a command, handed on once the command has ended */
    private ImapResponse pendingBye;
    private String idleTag;
    private volatile boolean idleDone;
    private int savedTimeout;

    ImapProtocol(ImapStore store, boolean log) {
        this.store = store;
        this.log = log;
    }

    /** The mailbox list entry of LIST or LSUB. */
    public static class ListInfo {
        public String name;
        /** the hierarchy separator, 0 when the server has none */
        public char separator;
        /** whether the mailbox may have children (no \Noinferiors) */
        public boolean hasChildren;
        /** whether the mailbox can be selected (no \Noselect) */
        public boolean canHoldMessages;
        /** the attributes as sent, e.g. "\HasNoChildren", "\Sent" */
        public Collection<String> attributeList;
    }

    public static class SelectResult {
        public boolean readOnly;
        /** PERMANENTFLAGS, or FLAGS when the server sent none */
        public FlagChange flags;
        public int messageCount;
        public int uidValidity;
        public long uidNext = -1;
    }

    public static class StatusResult {
        public int messageCount;
        public int uidValidity;
    }

    /** The UIDPLUS answer to APPEND. */
    public static class AppendResult {
        public int uidValidity;
        public int uid;
    }

    /** Responses kept back to be handed on later. */
    public static class ResponseQueue extends ArrayList<ImapResponse> {
    }

    /** Makes the criteria of UID SEARCH. */
    public static class SearchBuilder {
        /** A term's toString() is its IMAP search key (RFC 3501 section 6.4.4). */
        public static String build(SearchTerm term) {
            return term.toString();
        }
    }

    /** A command failed, or the connection did; getResponse() gives the server's answer. */
    public static class ResponseException extends Exception {
        private final ImapResponse response;

        public ResponseException(String message) {
            super(message);
            response = new ImapResponse("*", "NO", message);
        }

        public ResponseException(ImapResponse response) {
            super(response.getText());
            this.response = response;
        }

        public ImapResponse getResponse() {
            return response;
        }
    }

    /** The server refused the command. */
    public static class CommandException extends ResponseException {
        public CommandException(String message) {
            super(message);
        }

        public CommandException(ImapResponse response) {
            super(response);
        }
    }

    /** BAD: the command is not supported or not valid in this state. */
    public static class ProtocolException extends CommandException {
        public ProtocolException(String message) {
            super(message);
        }

        public ProtocolException(ImapResponse response) {
            super(response);
        }
    }

    /** NO: the server could not do it, e.g. the mailbox does not exist ([TRYCREATE]). */
    public static class NotFoundException extends CommandException {
        public NotFoundException(ImapResponse response) {
            super(response);
        }
    }

    /** A command that the connection's state does not allow. */
    public static class StateException extends CommandException {
        public StateException(String message) {
            super(message);
        }
    }

    /** The connection was lost or the server said BYE. */
    public static class ConnectionException extends ResponseException {
        private final ImapProtocol protocol;

        public ConnectionException(ImapProtocol protocol, String message) {
            super(message);
            this.protocol = protocol;
        }

        public ImapProtocol getProtocol() {
            return protocol;
        }
    }

    // ---------------------------------------------------------------- connection

    /** Reads the greeting on a new connection; a PREAUTH greeting needs no login. */
    void connect(Socket s) throws IOException {
        setSocket(s);
        ImapResponse greeting = readResponse();
        if (greeting.isBYE()) throw new IOException(greeting.getText());
        authenticated = greeting.isKeyword("PREAUTH");
        readCapabilityCode(greeting);
    }

    private void setSocket(Socket s) throws IOException {
        socket = s;
        in = new BufferedInputStream(s.getInputStream(), 16384);
        out = new BufferedOutputStream(s.getOutputStream(), 16384);
        connected = true;
    }

    /** STARTTLS, then the capabilities again, as the server may offer others over TLS. */
    void startTls() throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(null, "STARTTLS"));
        try {
            setSocket(store.tls(socket));
        } catch (IOException e) {
            throw lost(e);
        }
        capabilities.clear();
        capability();
    }

    void capability() throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(null, "CAPABILITY"));
    }

    boolean hasCapabilities() {
        return !capabilities.isEmpty();
    }

    boolean isAuthenticated() {
        return authenticated;
    }

    /** AUTHENTICATE PLAIN where the server offers it, else LOGIN. NO is a refused login. */
    void login(String user, String password) throws ProtocolException, NotFoundException, ConnectionException {
        ImapResponse r;
        if (hasCapability("auth=plain")) {
            byte[] b = ("\0" + user + "\0" + password).getBytes(UTF8);
            String response = base64(b, '/', true);
            if (hasCapability("sasl-ir")) {
                r = exec(null, "AUTHENTICATE PLAIN ", secret(response));
            } else {
                String tag = nextTag();
                try {
                    write(tag + " AUTHENTICATE PLAIN\r\n", tag + " AUTHENTICATE PLAIN");
                    r = awaitContinuation(tag, null);
                    if (r == null) {
                        write(response + "\r\n", "***");
                        r = readTagged(tag, null);
                    }
                } catch (IOException e) {
                    throw lost(e);
                }
            }
        } else {
            r = exec(null, "LOGIN ", secret(astring(user)), " ", secret(astring(password)));
        }
        check(r);
        authenticated = true;
        capabilities.clear();
        readCapabilityCode(r);
        if (capabilities.isEmpty()) capability();
    }

    /** Whether the server offers a capability, given in lower case, e.g. "uidplus". */
    public boolean hasCapability(String name) {
        return capabilities.contains(name);
    }

    public boolean isRev1() {
        return hasCapability("imap4rev1") || hasCapability("imap4rev2");
    }

    public boolean isConnected() {
        return connected;
    }

    /** When the connection last finished a command. */
    public long getLastUsed() {
        return lastUsed;
    }

    /** The folder to hand untagged responses to while it has a mailbox selected here. */
    public synchronized void addFolder(ImapFolder folder) {
        folders.add(folder);
    }

    public synchronized void removeFolder(ImapFolder folder) {
        folders.remove(folder);
    }

    public void noop() throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(null, "NOOP"));
    }

    /** Lets pending untagged responses (such as EXPUNGE) arrive after a read has failed. */
    public void release() throws CommandException, ConnectionException {
        if (connected) noop();
    }

    /** LOGOUT, then the connection is closed. */
    public void close() throws ProtocolException, NotFoundException, ConnectionException {
        try {
            if (connected) check(exec(null, "LOGOUT"));
        } finally {
            terminate();
        }
    }

    /** Closes the socket at once. */
    public void terminate() {
        connected = false;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignore) {
            }
        }
    }

    // ---------------------------------------------------------------- mailboxes

    public void create(String mailbox) throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(null, "CREATE ", mailbox(mailbox)));
    }

    public void delete(String mailbox) throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(null, "DELETE ", mailbox(mailbox)));
    }

    public void rename(String from, String to) throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(null, "RENAME ", mailbox(from), " ", mailbox(to)));
    }

    public void subscribe(String mailbox) throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(null, "SUBSCRIBE ", mailbox(mailbox)));
    }

    public void unsubscribe(String mailbox) throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(null, "UNSUBSCRIBE ", mailbox(mailbox)));
    }

    /** LIST; the attributes include the special-use ones (\Sent, \Trash, ...) where the server has them. */
    public List<ListInfo> list(String ref, String pattern) throws ProtocolException, NotFoundException, ConnectionException {
        return list("LIST", ref, pattern);
    }

    List<ListInfo> lsub(String ref, String pattern) throws ProtocolException, NotFoundException, ConnectionException {
        return list("LSUB", ref, pattern);
    }

    private List<ListInfo> list(final String command, String ref, String pattern)
            throws ProtocolException, NotFoundException, ConnectionException {
        final List<ListInfo> result = new ArrayList<>();
        check(exec(r -> {
            if (r.isUntagged() && r.isKeyword(command)) result.add(readListInfo(r));
            else dispatch(r);
        }, command, " ", mailbox(ref), " ", mailbox(pattern)));
        return result;
    }

    private static ListInfo readListInfo(ImapResponse r) {
        ListInfo info = new ListInfo();
        info.attributeList = new ArrayList<>();
        info.hasChildren = info.canHoldMessages = true;
        if (r.skipSpacesAndPeek() == '(') {
            r.pos++;
            while (r.skipSpacesAndPeek() != ')' && r.pos < r.data.length) {
                String a = r.readString();
                if (a == null) continue;
                info.attributeList.add(a);
                if (a.equalsIgnoreCase("\\Noinferiors")) info.hasChildren = false;
                if (a.equalsIgnoreCase("\\Noselect") || a.equalsIgnoreCase("\\NonExistent")) info.canHoldMessages = false;
            }
            r.pos++;
        }
        String sep = r.readString();
        info.separator = sep == null || sep.isEmpty() ? 0 : sep.charAt(0);
        String name = r.readString();
        info.name = decodeMailbox(name == null ? "" : name);
        return info;
    }

    /** STATUS; items null asks for the ones the result holds. */
    public StatusResult status(String mailbox, String[] items) throws ProtocolException, NotFoundException, ConnectionException {
        StringBuilder what = new StringBuilder();
        for (String item : items == null ? new String[]{"MESSAGES", "UIDVALIDITY"} : items)
            what.append(what.length() > 0 ? " " : "").append(item);
        final StatusResult result = new StatusResult();
        check(exec(r -> {
            if (!r.isUntagged() || !r.isKeyword("STATUS")) {
                dispatch(r);
                return;
            }
            r.readString();
            if (r.skipSpacesAndPeek() != '(') return;
            r.pos++;
            while (r.skipSpacesAndPeek() != ')' && r.pos < r.data.length) {
                String name = r.readAtom();
                long value = r.readNumber();
                if (name.equalsIgnoreCase("MESSAGES")) result.messageCount = (int) value;
                else if (name.equalsIgnoreCase("UIDVALIDITY")) result.uidValidity = (int) value;
                else if (name.isEmpty()) r.pos++;
            }
        }, "STATUS ", mailbox(mailbox), " (", what.toString(), ")"));
        return result;
    }

    public SelectResult select(String mailbox) throws ProtocolException, NotFoundException, ConnectionException {
        return select("SELECT ", mailbox);
    }

    public SelectResult examine(String mailbox) throws ProtocolException, NotFoundException, ConnectionException {
        return select("EXAMINE ", mailbox);
    }

    private SelectResult select(String command, String mailbox) throws ProtocolException, NotFoundException, ConnectionException {
        final SelectResult result = new SelectResult();
        final FlagChange[] flags = new FlagChange[2];
        ImapResponse tagged = exec(r -> {
            if (!r.isUntagged()) return;
            if (r.isKeyword("EXISTS")) result.messageCount = r.number;
            else if (r.isKeyword("FLAGS")) flags[0] = r.readFlags();
            else if (r.isKeyword("RECENT")) return;
            else if (r.isOK() && r.skipSpacesAndPeek() == '[') {
                String code = r.readAtom();
                if (code.equalsIgnoreCase("UIDVALIDITY")) result.uidValidity = (int) r.readNumber();
                else if (code.equalsIgnoreCase("UIDNEXT")) result.uidNext = r.readNumber();
                else if (code.equalsIgnoreCase("PERMANENTFLAGS")) flags[1] = r.readFlags();
                else dispatch(r);
            } else dispatch(r);
        }, command, mailbox(mailbox));
        check(tagged);
        tagged.skipSpaces();
        result.readOnly = tagged.peekChar() == '[' && tagged.readAtom().equalsIgnoreCase("READ-ONLY");
        result.flags = flags[1] != null ? flags[1] : flags[0] != null ? flags[0] : new FlagChange();
        return result;
    }

    public void unselect() throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(null, "UNSELECT"));
    }

    /** CLOSE: leaves the selected mailbox, removing its messages marked deleted. */
    public void logout() throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(null, "CLOSE"));
    }

    public void expunge() throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(null, "EXPUNGE"));
    }

    /** UID EXPUNGE (UIDPLUS): removes only the given messages marked deleted. */
    public void uidExpunge(String uidSet) throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(null, "UID EXPUNGE ", uidSet));
    }

    // ---------------------------------------------------------------- messages

    /**
     * FETCH or UID FETCH of the items for the set. All responses of the command go to the handler;
     * with alsoToFolders they go to the selected folder as well.
     */
    public void fetch(String set, boolean byUid, String items, final ImapResponse.ResponseHandler handler,
                      final boolean alsoToFolders) throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(r -> {
            handler.handleResponse(r);
            if (alsoToFolders) dispatch(r);
        }, byUid ? "UID FETCH " : "FETCH ", set, " (", items, ")"));
    }

    /** The message numbers of the UIDs the mailbox still holds. */
    public Collection<FetchResponse.UidItem> fetchUidMap(List<Integer> uids)
            throws ProtocolException, NotFoundException, ConnectionException {
        SeqRange set = new SeqRange();
        for (int uid : uids) set.add(uid);
        final List<FetchResponse.UidItem> result = new ArrayList<>();
        check(exec(r -> {
            FetchResponse.ResponseItem item = r instanceof FetchResponse ? ((FetchResponse) r).getItem(FetchResponse.UidItem.class) : null;
            if (item != null) result.add((FetchResponse.UidItem) item);
            else dispatch(r);
        }, "UID FETCH ", set.toString(), " (UID)"));
        return result;
    }

    /** The UID of message number seq, or null when there is no such message. */
    public FetchResponse.UidItem fetchUidFor(final int seq) throws ProtocolException, NotFoundException, ConnectionException {
        final FetchResponse.UidItem[] result = new FetchResponse.UidItem[1];
        check(exec(r -> {
            FetchResponse.ResponseItem item = r instanceof FetchResponse && r.number == seq
                    ? ((FetchResponse) r).getItem(FetchResponse.UidItem.class) : null;
            if (item != null && result[0] == null) result[0] = (FetchResponse.UidItem) item;
            else dispatch(r);
        }, "FETCH ", String.valueOf(seq), " (UID)"));
        return result[0];
    }

    /** UID SEARCH with the criteria as IMAP text. */
    public SeqRange search(String criteria) throws ProtocolException, NotFoundException, ConnectionException {
        final SeqRange result = new SeqRange();
        check(exec(r -> {
            if (!r.isUntagged() || !r.isKeyword("SEARCH")) {
                dispatch(r);
                return;
            }
            for (long n; (n = r.readNumber()) >= 0; ) result.add((int) n);
        }, "UID SEARCH ", criteria));
        return result;
    }

    /** Sets (set true) or clears the flags on the messages; the changed flags come back to the folder. */
    public void storeFlags(SeqRange messages, boolean byUid, FlagChange flags, boolean set)
            throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(null, byUid ? "UID STORE " : "STORE ", messages.toString(), set ? " +FLAGS " : " -FLAGS ", flagList(flags)));
    }

    public void storeFlags(int uid, FlagChange flags, boolean set) throws ProtocolException, NotFoundException, ConnectionException {
        check(exec(null, "UID STORE ", uidString(uid), set ? " +FLAGS " : " -FLAGS ", flagList(flags)));
    }

    /** UID COPY; the tagged OK comes back with its text next to read, where UIDPLUS servers put [COPYUID ...]. */
    public ImapResponse copyUid(String uidSet, String mailbox) throws ProtocolException, NotFoundException, ConnectionException {
        ImapResponse r = exec(null, "UID COPY ", uidSet, " ", mailbox(mailbox));
        check(r);
        return r;
    }

    /** APPEND of the spooled message; null when the server gives no [APPENDUID]. */
    public AppendResult append(String mailbox, FlagChange flags, Date internalDate, MessageSink message)
            throws ProtocolException, NotFoundException, ConnectionException {
        String date = "";
        if (internalDate != null)
            date = " \"" + new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US).format(internalDate) + "\"";
        ImapResponse r = exec(null, "APPEND ", mailbox(mailbox), " ", flagList(flags), date, " ", message);
        check(r);
        r.skipSpaces();
        if (r.peekChar() != '[' || !r.readAtom().equalsIgnoreCase("APPENDUID")) return null;
        AppendResult result = new AppendResult();
        result.uidValidity = (int) r.readNumber();
        result.uid = (int) r.readNumber();
        return result;
    }

    // ---------------------------------------------------------------- one message, by its UID

    /** BODY.PEEK[section] of the message; section null is the whole message. */
    public FetchResponse.Section fetchSection(IMAPMessage message, String section)
            throws ProtocolException, NotFoundException, ConnectionException {
        return (FetchResponse.Section) fetchItem(message, "BODY.PEEK[" + (section == null ? "" : section) + "]",
                FetchResponse.BodyItem.class);
    }

    /** RFC822, RFC822.TEXT or RFC822.HEADER (part null, "TEXT" or "HEADER"), for servers before IMAP4rev1. */
    public FetchResponse.Literal fetchRawSection(IMAPMessage message, String part)
            throws ProtocolException, NotFoundException, ConnectionException {
        return (FetchResponse.Literal) fetchItem(message, part == null ? "RFC822" : "RFC822." + part,
                FetchResponse.BodyItem.class);
    }

    /** The whole section; size is its size from BODYSTRUCTURE, or -1. */
    public FetchResponse.Section fetchPartialSection(IMAPMessage message, String section, int size)
            throws ProtocolException, NotFoundException, ConnectionException {
        return fetchSection(message, section);
    }

    /**
     * BODY.PEEK[section]&lt;offset.length&gt;: one chunk of a section, copied into buffer when it
     * fits there. Past the end the chunk is empty; a refused fetch gives null.
     */
    public FetchResponse.Section fetchPartialChunk(IMAPMessage message, String section, int offset, int length,
                                                   DataBuffer buffer) throws ConnectionException {
        FetchResponse.BodyItem item;
        try {
            item = (FetchResponse.BodyItem) fetchItem(message, "BODY.PEEK[" + section + "]<" + offset + "." + length + ">",
                    FetchResponse.BodyItem.class);
        } catch (CommandException e) {
            return null;
        }
        if (item == null) return null;
        if (item.bytes == null) {
            item.bytes = new byte[0];
            item.start = item.count = 0;
        } else if (buffer != null && buffer.getBytes().length >= item.count) {
            System.arraycopy(item.bytes, item.start, buffer.getBytes(), 0, item.count);
            item.bytes = buffer.getBytes();
            item.start = 0;
            buffer.setCount(item.count);
        }
        return item;
    }

    public FetchResponse.BodyStructureData fetchBodyStructure(IMAPMessage message)
            throws ProtocolException, NotFoundException, ConnectionException {
        FetchResponse.BodyStructureItem item = (FetchResponse.BodyStructureItem)
                fetchItem(message, "BODYSTRUCTURE", FetchResponse.BodyStructureItem.class);
        return item == null ? null : item.structure;
    }

    public FlagChange fetchFlags(IMAPMessage message) throws ProtocolException, NotFoundException, ConnectionException {
        FetchResponse.FlagsItem item = (FetchResponse.FlagsItem) fetchItem(message, "FLAGS", FetchResponse.FlagsItem.class);
        return item == null ? null : item.flags;
    }

    /**
     * Fetches one item of the message, by UID when it is known, else by message number; the
     * message's response is kept, any other goes to the folder.
     */
    private FetchResponse.ResponseItem fetchItem(IMAPMessage message, String items, final Class type)
            throws ProtocolException, NotFoundException, ConnectionException {
        final int uid = message.getSequenceNumber();
        final int number = message.getMessageNumber();
        final FetchResponse.ResponseItem[] found = new FetchResponse.ResponseItem[1];
        check(exec(r -> {
            if (found[0] == null && r instanceof FetchResponse) {
                FetchResponse f = (FetchResponse) r;
                FetchResponse.UidItem u = (FetchResponse.UidItem) f.getItem(FetchResponse.UidItem.class);
                boolean mine = uid != -1 ? u == null || u.uid == uid : f.number == number;
                if (mine && (found[0] = f.getItem(type)) != null) return;
            }
            dispatch(r);
        }, uid != -1 ? "UID FETCH " : "FETCH ", uid != -1 ? uidString(uid) : String.valueOf(number), " (", items, ")"));
        return found[0];
    }

    // ---------------------------------------------------------------- IDLE

    /** Sends IDLE and waits until the server accepts it; readIdleResponse then gives its news. */
    public void startIdle() throws ProtocolException, NotFoundException, ConnectionException {
        String tag = nextTag();
        ImapResponse r;
        try {
            write(tag + " IDLE\r\n", tag + " IDLE");
            r = awaitContinuation(tag, null);
        } catch (IOException e) {
            throw lost(e);
        }
        if (r != null) {
            check(r);
            throw new ProtocolException(r);
        }
        idleTag = tag;
        idleDone = false;
        try {
            savedTimeout = socket.getSoTimeout();
            socket.setSoTimeout(IDLE_TIMEOUT);
        } catch (IOException ignore) {
        }
    }

    /**
     * Blocks for the next response during IDLE. After IDLE_TIMEOUT without news the IDLE is ended,
     * so the server's tagged OK follows. A lost connection gives a BYE.
     */
    public ImapResponse readIdleResponse() {
        while (true) {
            try {
                return readResponse();
            } catch (SocketTimeoutException e) {
                if (idleDone) return bye(e);
                endIdle();
            } catch (IOException e) {
                return bye(e);
            }
        }
    }

    private ImapResponse bye(IOException e) {
        connected = false;
        return new ImapResponse("*", "BYE", e.getMessage() == null ? "Connection lost" : e.getMessage());
    }

    /**
     * Hands an untagged response read during IDLE to the folder; true while the IDLE goes on.
     * The tagged end gives false; BYE ends the connection.
     */
    public boolean handleIdleResponse(ImapResponse r) throws ProtocolException, NotFoundException, ConnectionException {
        if (r.isBYE()) {
            idleTag = null;
            terminate();
            dispatch(r);
            throw new ConnectionException(this, r.getText());
        }
        if (r.isContinuation()) return true;
        if (!r.isUntagged() && r.tag.equals(idleTag)) {
            idleTag = null;
            lastUsed = System.currentTimeMillis();
            try {
                socket.setSoTimeout(savedTimeout);
            } catch (IOException ignore) {
            }
            dispatch(r);
            check(r);
            return false;
        }
        dispatch(r);
        return true;
    }

    /** Sends DONE, once; the thread in readIdleResponse then reads the tagged end. */
    public synchronized void endIdle() {
        if (idleDone || idleTag == null) return;
        idleDone = true;
        try {
            socket.setSoTimeout(savedTimeout);
            write("DONE\r\n", "DONE");
        } catch (IOException e) {
            // the reading thread sees the connection fail
        }
    }

    // ---------------------------------------------------------------- commands

    private String nextTag() {
        return "A" + (++tagCounter);
    }

    /**
     * Sends a command made of the parts: text as it is, and literals (byte[] or a MessageSink),
     * each sent after the server's continuation. Every response until the tagged one goes to
     * the handler, or to the folder when there is none; the tagged one is returned.
     */
    private ImapResponse exec(ImapResponse.ResponseHandler handler, Object... parts) throws ConnectionException {
        if (!connected) throw new ConnectionException(this, "Not connected");
        String tag = nextTag();
        try {
            StringBuilder line = new StringBuilder(tag).append(' ');
            StringBuilder shown = new StringBuilder(line);
            for (Object part : parts) {
                if (part instanceof String || part instanceof Secret) {
                    String text = part instanceof Secret ? ((Secret) part).text : (String) part;
                    line.append(text);
                    shown.append(part instanceof Secret ? "***" : text);
                    continue;
                }
                long size = part instanceof byte[] ? ((byte[]) part).length : ((MessageSink) part).size();
                line.append('{').append(size).append("}\r\n");
                shown.append('{').append(size).append('}');
                write(line.toString(), shown.toString());
                line.setLength(0);
                shown.setLength(0);
                ImapResponse r = awaitContinuation(tag, handler);
                if (r != null) return r;
                if (part instanceof byte[]) out.write((byte[]) part);
                else ((MessageSink) part).writeTo(out);
            }
            write(line.append("\r\n").toString(), shown.toString());
            return readTagged(tag, handler);
        } catch (IOException e) {
            throw lost(e);
        }
    }

    /** A command argument that is not written to the log. */
    private static class Secret {
        final String text;

        Secret(String text) {
            this.text = text;
        }
    }

    // Only text is masked in the log; a literal (byte[]) is never logged.
    private static Object secret(Object arg) {
        return arg instanceof String ? new Secret((String) arg) : arg;
    }

    // null once the server asks for more, else the tagged response that ended the command
    private ImapResponse awaitContinuation(String tag, ImapResponse.ResponseHandler handler) throws IOException {
        while (true) {
            ImapResponse r = readResponse();
            if (r.isContinuation()) return null;
            if (tag.equals(r.tag)) {
                deliver(r, handler);
                return r;
            }
            deliver(r, handler);
        }
    }

    private ImapResponse readTagged(String tag, ImapResponse.ResponseHandler handler) throws IOException {
        while (true) {
            ImapResponse r = readResponse();
            if (r.isContinuation()) continue;
            deliver(r, handler);
            if (tag.equals(r.tag)) {
                lastUsed = System.currentTimeMillis();
                ImapResponse bye = pendingBye;
                pendingBye = null;
                if (bye != null) dispatch(bye);
                return r;
            }
        }
    }

    private void deliver(ImapResponse r, ImapResponse.ResponseHandler handler) {
        if (r.isUntagged() && r.isKeyword("CAPABILITY")) readCapabilities(r);
        else if (r.isUntagged() && r.isBYE()) pendingBye = r;
        else if (handler != null) handler.handleResponse(r);
        else dispatch(r);
    }

    /** Hands a response to the folders that use this connection, else to the store. */
    private void dispatch(ImapResponse r) {
        List<ImapFolder> targets;
        synchronized (this) {
            targets = new ArrayList<>(folders);
        }
        if (targets.isEmpty() && (r.isOK() || r.isNO() || r.isBAD() || r.isBYE())) store.notifyResponse(r);
        for (ImapFolder f : targets) f.handleResponse(r);
    }

    private void check(ImapResponse r) throws ProtocolException, NotFoundException, ConnectionException {
        if (r.isOK()) return;
        if (r.isNO()) throw new NotFoundException(r);
        if (r.isBAD()) throw new ProtocolException(r);
        throw new ConnectionException(this, r.getText());
    }

    /** The connection failed: it is closed and its folders are told by a BYE. */
    private ConnectionException lost(IOException e) {
        terminate();
        ImapResponse bye = pendingBye;
        pendingBye = null;
        dispatch(bye != null ? bye : bye(e));
        ConnectionException ce = new ConnectionException(this, e.getMessage() == null ? "Connection lost" : e.getMessage());
        ce.initCause(e);
        return ce;
    }

    // sends s; shown is what the command log gets, or null for nothing
    private void write(String s, String shown) throws IOException {
        if (log && shown != null) AppUtils.logDebug("IMAP > " + shown.trim());
        out.write(s.getBytes(UTF8));
        out.flush();
    }

    /** Reads one response with its literals. */
    private ImapResponse readResponse() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(128);
        while (true) {
            int lineStart = buf.size();
            int c;
            while ((c = in.read()) != '\n') {
                if (c < 0) throw new EOFException("Connection closed by server");
                buf.write(c);
            }
            byte[] b = buf.toByteArray();
            int end = b.length;
            if (end > lineStart && b[end - 1] == '\r') end--;
            buf.reset();
            buf.write(b, 0, end);
            int size = literalSize(b, lineStart, end);
            if (size < 0) break;
            buf.write('\r');
            buf.write('\n');
            byte[] literal = new byte[size];
            for (int n = 0, r; n < size; n += r) {
                r = in.read(literal, n, size - n);
                if (r < 0) throw new EOFException("Connection closed by server");
            }
            buf.write(literal, 0, size);
        }
        byte[] data = buf.toByteArray();
        ImapResponse r = new ImapResponse(data);
        if (log) AppUtils.logDebug("IMAP < " + new String(data, 0, Math.min(data.length, 200), ASCII));
        return r.isUntagged() && r.isKeyword("FETCH") ? new FetchResponse(r) : r;
    }

    // n when the line ends with "{n}" (or "{n+}"), else -1
    private static int literalSize(byte[] b, int start, int end) {
        if (end - start < 3 || b[end - 1] != '}') return -1;
        int i = end - 2;
        if (b[i] == '+') i--;
        int digitsEnd = i + 1;
        while (i >= start && b[i] >= '0' && b[i] <= '9') i--;
        if (i < start || b[i] != '{' || i + 1 == digitsEnd) return -1;
        return Integer.parseInt(new String(b, i + 1, digitsEnd - i - 1, ASCII));
    }

    private void readCapabilities(ImapResponse r) {
        capabilities.clear();
        for (String c : r.getText().split(" "))
            if (!c.isEmpty()) capabilities.add(c.toLowerCase(Locale.US));
    }

    // "[CAPABILITY ...]" in a greeting or a login's OK
    private void readCapabilityCode(ImapResponse r) {
        r.skipSpaces();
        if (r.peekChar() != '[' || !r.readAtom().equalsIgnoreCase("CAPABILITY")) return;
        capabilities.clear();
        for (String c : r.readUntil(']').split(" "))
            if (!c.isEmpty()) capabilities.add(c.toLowerCase(Locale.US));
    }

    // ---------------------------------------------------------------- arguments

    // A command argument: an atom, a quoted string, or a literal for line breaks and 8-bit text.
    private static Object astring(String s) {
        boolean atom = !s.isEmpty();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 126 || c == '\r' || c == '\n' || c == 0) return s.getBytes(UTF8);
            if (c <= ' ' || "(){%*\"\\]".indexOf(c) >= 0) atom = false;
        }
        return atom ? s : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Object mailbox(String name) {
        return astring(encodeMailbox(name));
    }

    private static String uidString(int uid) {
        return String.valueOf(uid & 0xffffffffL);
    }

    // "(\Seen $Label)": the flags that can be stored
    private static String flagList(FlagChange flags) {
        StringBuilder sb = new StringBuilder("(");
        if (flags != null) {
            for (FlagChange.FlagType t : flags.getSystemFlags()) {
                if (t == FlagChange.FlagType.RECENT || t == FlagChange.FlagType.USER) continue;
                if (sb.length() > 1) sb.append(' ');
                sb.append('\\').append(t.name().charAt(0)).append(t.name().substring(1).toLowerCase(Locale.US));
            }
            for (String k : flags.getUserFlags()) {
                if (sb.length() > 1) sb.append(' ');
                sb.append(k);
            }
        }
        return sb.append(')').toString();
    }

    /** Modified UTF-7 of RFC 3501 section 5.1.3: "&amp;" starts modified base64 of UTF-16, "-" ends it. */
    static String encodeMailbox(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); ) {
            char c = name.charAt(i);
            if (c >= 0x20 && c <= 0x7e) {
                sb.append(c == '&' ? "&-" : String.valueOf(c));
                i++;
                continue;
            }
            int j = i;
            while (j < name.length() && (name.charAt(j) < 0x20 || name.charAt(j) > 0x7e)) j++;
            byte[] utf16 = name.substring(i, j).getBytes(Charset.forName("UTF-16BE"));
            sb.append('&').append(base64(utf16, ',', false)).append('-');
            i = j;
        }
        return sb.toString();
    }

    static String decodeMailbox(String name) {
        if (name.indexOf('&') < 0) return name;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            int end = c == '&' ? name.indexOf('-', i) : -1;
            if (c != '&' || end < 0) {
                sb.append(c);
                continue;
            }
            if (end == i + 1) {
                sb.append('&');
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int bits = 0, value = 0;
                for (int k = i + 1; k < end; k++) {
                    int v = B64.indexOf(name.charAt(k) == ',' ? '/' : name.charAt(k));
                    if (v < 0) return name;
                    value = value << 6 | v;
                    bits += 6;
                    if (bits >= 8) {
                        bits -= 8;
                        bytes.write(value >> bits & 0xff);
                    }
                }
                sb.append(new String(bytes.toByteArray(), Charset.forName("UTF-16BE")));
            }
            i = end;
        }
        return sb.toString();
    }

    // base64 with c63 as the 64th digit; padding with '=' when pad is set
    private static String base64(byte[] b, char c63, boolean pad) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i += 3) {
            int n = (b[i] & 0xff) << 16 | (i + 1 < b.length ? (b[i + 1] & 0xff) << 8 : 0) | (i + 2 < b.length ? b[i + 2] & 0xff : 0);
            int digits = Math.min(4, (b.length - i) * 4 / 3 + ((b.length - i) * 4 % 3 == 0 ? 0 : 1));
            for (int k = 0; k < 4; k++) {
                if (k < digits) {
                    char c = B64.charAt(n >> (18 - 6 * k) & 63);
                    sb.append(c == '/' ? c63 : c);
                } else if (pad) sb.append('=');
            }
        }
        return sb.toString();
    }
}
