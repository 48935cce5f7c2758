package mail.imap;

import android.content.Context;

import app.util.AppUtils;

import mail.Folder;
import mail.MailException;
import mail.MailSession;
import mail.MailStore;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The IMAP store of one account. configure() only records the server; connections are opened
 * when first needed and logged in, and kept in a small pool: a folder that is open holds one of
 * its own, other commands (LIST, STATUS, ...) borrow one for a while.
 */
public class ImapStore extends MailStore {
    private static final int POOL_SIZE = 2;
    /** a pooled connection unused for longer is checked with NOOP before it is handed out */
    private static final long POOL_CHECK_MS = 60000;
    private static volatile boolean debug;

    private final List<ImapProtocol> pool = new ArrayList<>();
    private final List<ImapProtocol> live = new ArrayList<>();
    /** connected by connect() and waiting for login() */
    private ImapProtocol pending;

    /** ssl: TLS from the start (port 993); starttls: STARTTLS on the plain port 143. */
    public ImapStore(Context app, boolean ssl, boolean starttls, int connectTimeout, int readTimeout, boolean logCommands) {
        super(new MailSession(app.getCacheDir()), ssl, starttls, connectTimeout, readTimeout, logCommands);
        if (logCommands) debug = true;
    }

    /** Whether folders print debug output: set once a store logs its commands. */
    static boolean isDebug() {
        return debug;
    }

    /** The root of the folder tree: it has no name, and its subfolders are the top-level mailboxes. */
    public static class DefaultFolder extends ImapFolder {
        public DefaultFolder(ImapStore store) {
            super("", (char) -1, store);
        }

        @Override
        public synchronized Folder getSubfolder(String name) throws MailException {
            return store.getFolder(name, getSeparator());
        }
    }

    @Override
    public Folder getRootFolder() {
        return new DefaultFolder(this);
    }

    /** A folder by its full name; separator (char) -1 when not yet known. */
    public Folder getFolder(String fullName, char separator) {
        return new ImapFolder(fullName, separator, this);
    }

    /** Every mailbox, by LIST, when all is set; else only the LSUB names, with their LIST attributes. */
    @Override
    public Collection getFolders(boolean all) throws MailException {
        ImapProtocol p = getFolderProtocol(null);
        try {
            List<ImapProtocol.ListInfo> listed = p.list("", "*");
            Set<String> subscribed = null;
            if (!all) {
                subscribed = new HashSet<>();
                for (ImapProtocol.ListInfo info : p.lsub("", "*")) subscribed.add(info.name);
            }
            List<Folder> folders = new ArrayList<>();
            for (ImapProtocol.ListInfo info : listed)
                if (subscribed == null || subscribed.contains(info.name)) folders.add(new ImapFolder(info, this));
            return folders;
        } catch (ImapProtocol.ResponseException e) {
            throw new MailException(e.getMessage(), e);
        } finally {
            releaseProtocol(p);
        }
    }

    @Override
    protected synchronized void connect() throws MailException {
        if (pending != null) pending.terminate();
        pending = open();
    }

    @Override
    public void login() throws MailException {
        ImapProtocol p;
        synchronized (this) {
            p = pending;
            pending = null;
        }
        if (p == null) p = open();
        authenticate(p);
        releaseProtocol(p);
    }

    /** LOGOUT on the pooled connections; connections that folders hold are cut. */
    @Override
    public void close() throws MailException {
        List<ImapProtocol> idle, all;
        synchronized (this) {
            idle = new ArrayList<>(pool);
            all = new ArrayList<>(live);
            pool.clear();
            live.clear();
            if (pending != null) all.add(pending);
            pending = null;
        }
        for (ImapProtocol p : idle) {
            try {
                p.close();
            } catch (ImapProtocol.ResponseException ignore) {
            }
        }
        for (ImapProtocol p : all) p.terminate();
    }

    /** A logged-in connection for a short job; it goes back with releaseProtocol. */
    ImapProtocol getStoreProtocol() throws ImapProtocol.ConnectionException {
        try {
            return getFolderProtocol(null);
        } catch (MailException e) {
            ImapProtocol.ConnectionException ce = new ImapProtocol.ConnectionException(null, e.getMessage());
            ce.initCause(e);
            throw ce;
        }
    }

    void releaseProtocol(ImapProtocol p) {
        returnProtocol(null, p);
    }

    /** A logged-in connection from the pool, or a new one. */
    ImapProtocol getFolderProtocol(ImapFolder folder) throws MailException {
        while (true) {
            ImapProtocol p;
            synchronized (this) {
                if (pool.isEmpty()) break;
                p = pool.remove(pool.size() - 1);
            }
            if (System.currentTimeMillis() - p.getLastUsed() > POOL_CHECK_MS) {
                try {
                    p.noop();
                } catch (ImapProtocol.ResponseException e) {
                    p.terminate();
                }
            }
            if (p.isConnected()) return p;
        }
        ImapProtocol p = open();
        authenticate(p);
        return p;
    }

    /** Takes a connection back (null for one that died); it is pooled, or logged out when the pool is full. */
    void returnProtocol(ImapFolder folder, ImapProtocol p) {
        if (p == null) return;
        synchronized (this) {
            if (p.isConnected() && pool.size() < POOL_SIZE) {
                if (!pool.contains(p)) pool.add(p);
                return;
            }
            live.remove(p);
        }
        try {
            p.close();
        } catch (ImapProtocol.ResponseException ignore) {
        }
    }

    synchronized boolean isPoolFull() {
        return pool.size() >= POOL_SIZE;
    }

    /** Sees the status responses of every connection; an [ALERT] goes to the log. */
    void notifyResponse(ImapResponse response) {
        String text = response.getText();
        if (text.regionMatches(true, 0, "[ALERT]", 0, 7)) AppUtils.logWarning("IMAP " + text);
    }

    Socket tls(Socket plain) throws IOException {
        return startTls(plain);
    }

    // a connection with its greeting and capabilities read, over TLS when asked for
    private ImapProtocol open() throws MailException {
        ImapProtocol p = new ImapProtocol(this, logCommands);
        try {
            p.connect(openSocket(ssl ? 993 : 143));
            if (starttls && !p.isAuthenticated()) p.startTls();
            else if (!p.hasCapabilities()) p.capability();
        } catch (IOException e) {
            p.terminate();
            throw new MailException(e.getMessage(), e);
        } catch (ImapProtocol.ResponseException e) {
            p.terminate();
            throw new MailException(e.getMessage(), e.getCause() != null ? e.getCause() : e);
        }
        synchronized (this) {
            for (int i = live.size() - 1; i >= 0; i--)
                if (!live.get(i).isConnected()) live.remove(i);
            live.add(p);
        }
        return p;
    }

    // logs the connection in, unless the server greeted it as logged in already
    private void authenticate(ImapProtocol p) throws MailException {
        if (p.isAuthenticated()) return;
        try {
            p.login(user, password);
        } catch (ImapProtocol.NotFoundException e) {
            p.terminate();
            throw new AuthException(e.getMessage());
        } catch (ImapProtocol.ResponseException e) {
            p.terminate();
            throw new MailException(e.getMessage(), e.getCause() != null ? e.getCause() : e);
        }
    }
}
