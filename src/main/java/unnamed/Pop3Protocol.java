package unnamed;

import mail.Connection;
import mail.Folder;
import mail.MailException;
import mail.MailSession;
import mail.MailStore;
import pop.PopFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

/**
 * The POP3 store (RFC 1939, STLS of RFC 2595): one connection to the server, whose only folder is
 * INBOX (a PopFolder). The connection is opened when the folder is opened; QUIT ends the session
 * and commits the deletions made in it.
 */
public class Pop3Protocol extends MailStore {
    private final PopFolder inbox = new PopFolder(this);
    private boolean loggedIn;
    /** Counts the sessions, so that a folder can tell whether it was opened in the current one. */
    private int sessionCount;

    public Pop3Protocol(AppEnvironment app, String name, boolean ssl, boolean starttls, int connectTimeout,
                        int readTimeout, boolean logCommands) {
        super(new MailSession(app.getMailDir() == null ? null : new File(app.getMailDir())), ssl, starttls,
                connectTimeout, readTimeout, logCommands);
        logSink = app;
        // the protocol the store was made for ("pop3", "pop3s" or "pop3t")
        logTag = name;
    }

    /** The single folder, INBOX. */
    @Override
    public Folder getRootFolder() {
        return inbox;
    }

    @Override
    public Collection getFolders(boolean all) {
        return Collections.singletonList(inbox);
    }

    /** Opens the connection, reads the greeting and, for STARTTLS, switches to TLS with STLS. */
    @Override
    protected synchronized void connect() throws MailException {
        drop();
        try {
            socket = openSocket(ssl ? 995 : 110);
            setStreams();
            sessionCount++;
            status(false);
            if (starttls) {
                command("STLS");
                socket = startTls(socket);
                setStreams();
            }
        } catch (MailException e) {
            drop();
            throw e;
        } catch (IOException e) {
            drop();
            throw new MailException("Can't connect to " + host, e);
        }
    }

    /** Logs in with USER and PASS, connecting first when needed; a refusal is AuthException. */
    @Override
    public synchronized void login() throws MailException {
        if (socket == null) connect();
        if (loggedIn) return;
        exchange("USER " + user, true, "USER " + user);
        exchange("PASS " + password, true, "PASS ***");
        loggedIn = true;
    }

    /** Sends QUIT, which commits the deletions, and closes the connection. */
    @Override
    public synchronized void close() throws MailException {
        if (socket == null) return;
        try {
            command("QUIT");
        } finally {
            drop();
        }
    }

    /** Connects and logs in unless a session is open. */
    public synchronized void ensureLoggedIn() throws MailException {
        if (socket == null || !loggedIn) login();
    }

    public synchronized boolean isConnected() {
        return socket != null && loggedIn;
    }

    /** The number of the current session; it changes with every connect. */
    public synchronized int getSessionCount() {
        return sessionCount;
    }

    /** Sends a command and returns the text after +OK; -ERR is a MailException with the server's text. */
    public synchronized String command(String cmd) throws MailException {
        return exchange(cmd, false, cmd);
    }

    /** Sends a command with a multi-line answer (RETR, TOP, UIDL, LIST) and returns its data, dots unstuffed. */
    public synchronized byte[] commandData(String cmd) throws MailException {
        command(cmd);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            byte[] line;
            while ((line = readLine()) != null) {
                int n = line.length;
                if (line[0] == '.' && (n == 3 && line[1] == '\r' || n == 2 && line[1] == '\n'))
                    return data.toByteArray();
                int start = n > 0 && line[0] == '.' ? 1 : 0;
                data.write(line, start, n - start);
            }
            throw new IOException("Connection closed by server");
        } catch (IOException e) {
            throw failure(e);
        }
    }

    private String exchange(String cmd, boolean auth, String logged) throws MailException {
        if (socket == null) throw new MailException("Not connected to " + host);
        log("C: " + logged);
        try {
            out.write((cmd + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return status(auth);
        } catch (IOException e) {
            throw failure(e);
        }
    }

    private String status(boolean auth) throws IOException, MailException {
        byte[] line = readLine();
        if (line == null) throw new IOException("Connection closed by server");
        String s = new String(line, StandardCharsets.UTF_8).trim();
        log("S: " + s);
        if (s.startsWith("+OK")) return s.substring(3).trim();
        String text = s.startsWith("-ERR") ? s.substring(4).trim() : s;
        if (text.isEmpty()) text = s;
        throw auth ? new Connection.AuthException(text) : new MailException(text);
    }

    /** A line with its line end, or null at the end of the stream. */
    private byte[] readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(128);
        int c;
        while ((c = in.read()) >= 0) {
            b.write(c);
            if (c == '\n') break;
        }
        return c < 0 && b.size() == 0 ? null : b.toByteArray();
    }

    @Override
    protected void drop() {
        loggedIn = false;
        super.drop();
    }
}
