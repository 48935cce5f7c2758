package mail;

import app.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A connection to a mail server (a store or a transport). configure() only records the server;
 * the connection is opened by connect() or, for stores, when first needed.
 */
public abstract class Connection {
    protected final boolean ssl, starttls, logCommands;
    protected final int connectTimeout, readTimeout;
    protected String host, user, password;
    /** -1 for the protocol's default port */
    protected int port = -1;
    /** Checks server certificates; null uses the platform's trust store and host name check. */
    public X509TrustManager trustManager;
    protected Socket socket;
    protected InputStream in;
    protected OutputStream out;
    /** Where the commands are logged when logCommands is set; logTag starts each line. */
    protected AppUtils.LogSink logSink;
    protected String logTag;

    /** Receives the share of a long operation that is done, from 0 to 1. */
    public interface ProgressListener {
        void onProgress(float progress);
    }

    /** The server refused the user name or password. */
    public static class AuthException extends MailException {
        public AuthException(String message) {
            super(message);
        }
    }

    protected Connection(boolean ssl, boolean starttls, int connectTimeout, int readTimeout, boolean logCommands) {
        this.ssl = ssl;
        this.starttls = starttls;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.logCommands = logCommands;
    }

    public void configure(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /** Records the server and opens the connection; login() follows. port -1 is the default port. */
    public void connect(String host, int port, String user, String password) throws MailException {
        configure(host, port, user, password);
        connect();
    }

    /** Opens the connection to the configured server. */
    protected abstract void connect() throws MailException;

    public abstract void login() throws MailException;

    public abstract void close() throws MailException;

    /** Opens a socket to the configured host, with TLS from the start when ssl is set. */
    protected Socket openSocket(int defaultPort) throws IOException {
        Socket s = ssl ? socketFactory().createSocket() : new Socket();
        s.connect(new InetSocketAddress(host, port > 0 ? port : defaultPort), connectTimeout);
        s.setSoTimeout(readTimeout);
        if (ssl) handshake((SSLSocket) s);
        return s;
    }

    /** Layers TLS over an open plain socket (STARTTLS). */
    protected Socket startTls(Socket plain) throws IOException {
        SSLSocket s = (SSLSocket) socketFactory().createSocket(plain, host, plain.getPort(), true);
        s.setUseClientMode(true);
        handshake(s);
        return s;
    }

    protected void setStreams() throws IOException {
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
    }

    protected MailException failure(IOException e) {
        drop();
        return new MailException("Connection to " + host + " failed", e);
    }

    /** Closes the socket, if any, without a word to the server. */
    protected void drop() {
        in = null;
        out = null;
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignore) {
        }
        socket = null;
    }

    protected void log(String line) {
        if (!logCommands) return;
        PrintStream log = logSink.getLogStream();
        if (log != null) log.println(logTag + " " + line);
    }

    private void handshake(SSLSocket s) throws IOException {
        s.startHandshake();
        if (trustManager == null && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, s.getSession())) {
            s.close();
            throw new SSLPeerUnverifiedException("Certificate does not match " + host);
        }
    }

    private SSLSocketFactory socketFactory() throws IOException {
        if (trustManager == null) return (SSLSocketFactory) SSLSocketFactory.getDefault();
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{trustManager}, null);
            return ctx.getSocketFactory();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
