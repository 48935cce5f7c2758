package unnamed;

import mail.Connection;
import mail.MailException;
import mail.Message2;
import mail.MessagePart;
import mail.MessageSink;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * The SMTP transport (RFC 5321): EHLO, STARTTLS (RFC 3207), AUTH PLAIN and LOGIN (RFC 4954), and
 * sending a message to its To, Cc and Bcc addresses. A reply that refuses a step is a
 * MailException with the server's reply, AuthException for a refused login.
 */
public class SmtpProtocol extends Connection {
    private final AppEnvironment app;
    /** The EHLO reply lines after the first, upper case: the extensions the server offers. */
    private List<String> extensions = new ArrayList<>();

    public SmtpProtocol(AppEnvironment app, boolean ssl, boolean starttls, int connectTimeout, int readTimeout,
                        boolean logCommands) {
        super(ssl, starttls, connectTimeout, readTimeout, logCommands);
        this.app = app;
        logSink = app;
        logTag = "smtp";
    }

    /** Opens the connection, reads the greeting and says EHLO, switching to TLS first for STARTTLS. */
    @Override
    protected synchronized void connect() throws MailException {
        drop();
        try {
            socket = openSocket(ssl ? 465 : 25);
            setStreams();
            reply(220);
            ehlo();
            if (starttls) {
                if (!extensions.contains("STARTTLS")) throw new MailException("Server doesn't offer STARTTLS");
                command("STARTTLS", 220);
                socket = startTls(socket);
                setStreams();
                ehlo();
            }
        } catch (IOException e) {
            drop();
            throw new MailException("Can't connect to " + host, e);
        } catch (MailException e) {
            drop();
            throw e;
        }
    }

    private void ehlo() throws IOException, MailException {
        InetAddress local = socket.getLocalAddress();
        String name = local instanceof Inet6Address ? "[IPv6:" + local.getHostAddress() + "]" : "[" + local.getHostAddress() + "]";
        String r = exchange("EHLO " + name);
        extensions = new ArrayList<>();
        // a server without extensions refuses EHLO and takes HELO
        if (code(r) != 250) r = command("HELO " + name, 250);
        String[] lines = r.split("\n");
        for (int i = 1; i < lines.length; i++) extensions.add(lines[i].trim().toUpperCase(Locale.US));
    }

    /**
     * Authenticates with the configured user name, by AUTH PLAIN or else AUTH LOGIN, when there is a
     * user name and the server asks for AUTH; a refusal is AuthException.
     */
    @Override
    public synchronized void login() throws MailException {
        if (socket == null) connect();
        if (user == null || user.isEmpty()) return;
        String auth = null;
        for (String e : extensions) if (e.startsWith("AUTH ") || e.startsWith("AUTH=")) auth = (auth == null ? " " : auth) + e.substring(5) + " ";
        if (auth == null) return;
        try {
            if (auth.contains(" PLAIN ")) {
                authCommand("AUTH PLAIN " + base64("\0" + user + "\0" + password), 235);
            } else if (auth.contains(" LOGIN ")) {
                authCommand("AUTH LOGIN", 334);
                authCommand(base64(user), 334);
                authCommand(base64(password), 235);
            } else {
                throw new MailException("No supported authentication method:" + auth);
            }
        } catch (IOException e) {
            throw failure(e);
        }
    }

    private void authCommand(String line, int expected) throws IOException, MailException {
        send(line, "AUTH ***");
        String r = read();
        if (code(r) != expected) throw new Connection.AuthException(r);
    }

    /**
     * Sends the message from its From address to every address of its To, Cc and Bcc headers. The
     * Bcc header is not sent. The listener hears the share of the message data sent.
     */
    public synchronized void send(Message2 msg, Connection.ProgressListener listener) throws MailException {
        if (socket == null) throw new MailException("Not connected to " + host);
        MessagePart from = msg.getFrom();
        List<MessagePart> rcpts = new ArrayList<>();
        for (Message2.RecipientType type : Message2.RecipientType.values()) {
            List list = msg.getRecipients(type);
            if (list != null) rcpts.addAll(list);
        }
        if (rcpts.isEmpty()) throw new MailException("No recipients");
        String bcc = msg.getJoinedHeader("Bcc", ",");
        MessageSink sink;
        try {
            msg.setHeader("Bcc", null);
            sink = new MessageSink(msg, app.getMailDir(), listener);
        } catch (IOException e) {
            throw new MailException("Message can't be written: " + e.getMessage(), e);
        } finally {
            msg.setHeader("Bcc", bcc);
        }
        try {
            command("MAIL FROM:<" + (from == null ? "" : from.getAddress()) + ">", 250);
            for (MessagePart to : rcpts) {
                String r = exchange("RCPT TO:<" + to.getAddress() + ">");
                if (code(r) != 250 && code(r) != 251) throw new MailException(to.getAddress() + ": " + r);
            }
            command("DATA", 354);
            DotStuffer data = new DotStuffer(out);
            sink.writeTo(data);
            data.finish();
            reply(250);
        } catch (IOException e) {
            throw failure(e);
        } catch (MailException e) {
            // a refused command leaves the transaction open; RSET ends it
            try {
                exchange("RSET");
            } catch (IOException ignore) {
            }
            throw e;
        } finally {
            sink.close();
        }
    }

    /** Sends QUIT and closes the connection. */
    @Override
    public synchronized void close() throws MailException {
        if (socket == null) return;
        try {
            exchange("QUIT");
        } catch (IOException ignore) {
        } finally {
            drop();
        }
    }

    /** Escapes a leading dot on each line and ends the data with CRLF "." CRLF. */
    private static class DotStuffer extends FilterOutputStream {
        private int last = '\n', beforeLast = '\r';

        DotStuffer(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            if (b == '.' && last == '\n') out.write('.');
            out.write(b);
            beforeLast = last;
            last = b;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            for (int i = off; i < off + len; i++) write(b[i] & 0xff);
        }

        void finish() throws IOException {
            if (last != '\n' || beforeLast != '\r') out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.write(".\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    /** Sends a command and checks the reply code; the whole reply, lines joined by LF, is returned. */
    private String command(String line, int expected) throws IOException, MailException {
        String r = exchange(line);
        if (code(r) != expected) throw new MailException(r);
        return r;
    }

    private String exchange(String line) throws IOException {
        send(line, line);
        return read();
    }

    private void reply(int expected) throws IOException, MailException {
        String r = read();
        if (code(r) != expected) throw new MailException(r);
    }

    private void send(String line, String logged) throws IOException {
        log("C: " + logged);
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads a reply; the lines of a multi-line reply are joined by LF, the code kept on the first. */
    private String read() throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') line.append((char) c);
            if (c < 0) throw new IOException("Connection closed by server");
            log("S: " + line);
            if (sb.length() == 0) sb.append(line);
            else sb.append('\n').append(line.length() > 4 ? line.substring(4) : "");
            if (line.length() < 4 || line.charAt(3) != '-') return sb.toString();
        }
    }

    private static int code(String reply) {
        try {
            return Integer.parseInt(reply.substring(0, 3));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
