/*
 * Runs ImapStore against a GreenMail server that each test starts on a free loopback port, under
 * Robolectric because the store is built with an Android application context. start creates the
 * server, its one user and a configured store; deliver drops a raw message straight into the
 * user's INBOX; folder and fetchAll look up folders and fetch messages sorted by number; and stop,
 * after each test, closes the store before stopping the server. The tests cover fetching, flags
 * and search, copy and expunge, append, folder management, a failed login, IMAPS, a scripted
 * STARTTLS exchange and IDLE. They treat IMAPMessage.getSequenceNumber as the message UID: it is
 * passed to getMessageByUid, compared with the UIDs in COPYUID and APPENDUID results, and kept by
 * a message that survives an expunge.
 */
package mail.imap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import mail.Connection;
import mail.FetchItem;
import mail.FetchProfile;
import mail.FlagChange;
import mail.Folder;
import mail.MailStore;
import mail.Message2;
import mail.MimeBodyPart;
import mail.MimeMultipart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

/** The IMAP client against GreenMail on a free loopback port, through the folder and message classes. */
@RunWith(RobolectricTestRunner.class)
public class ImapStoreTest {
    /**
     * A multipart message with quoted-printable UTF-8 text and a six-byte base64 attachment, with
     * encoded words in From and Subject. The trailing empty string ends it with CRLF.
     */
    private static final String MESSAGE = String.join("\r\n",
            "From: =?UTF-8?Q?J=C3=B6rg?= <joerg@example.com>",
            "To: Joe <joe@localhost>",
            "Subject: =?UTF-8?B?0J7RgtGH0LXRgg==?= Q3",
            "Date: Tue, 1 Jul 2003 10:52:37 +0200",
            "MIME-Version: 1.0",
            "Content-Type: multipart/mixed; boundary=\"b1\"",
            "",
            "--b1",
            "Content-Type: text/plain; charset=utf-8",
            "Content-Transfer-Encoding: quoted-printable",
            "",
            "Gr=C3=BC=C3=9Fe",
            "--b1",
            "Content-Type: application/octet-stream; name=\"data.bin\"",
            "Content-Disposition: attachment; filename=\"data.bin\"",
            "Content-Transfer-Encoding: base64",
            "",
            "AAECAwT/",
            "--b1--",
            "");

    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * These fields are set by start and read by stop. The STARTTLS test assigns store itself, so
     * stop closes that store too.
     */
    private GreenMail server;
    private GreenMailUser user;
    private ImapStore store;

    /**
     * dynamicPort swaps the fixed test port for a free one. configure gives the loopback address,
     * the port of the IMAP or IMAPS service chosen by ssl, and the user's login.
     */
    private ImapStore start(ServerSetup setup, boolean ssl) {
        server = new GreenMail(setup.dynamicPort());
        server.start();
        user = server.setUser("joe@localhost", "joe", "secret");
        store = new ImapStore(RuntimeEnvironment.getApplication(), ssl, false, 5000, 5000, false);
        store.configure("127.0.0.1", ssl ? server.getImaps().getPort() : server.getImap().getPort(), "joe", "secret");
        return store;
    }

    /**
     * Runs after every test; the null checks cover tests that fail before start, or that never
     * call it.
     */
    @After
    public void stop() throws Exception {
        if (store != null) store.close();
        if (server != null) server.stop();
    }

    /**
     * Builds a Jakarta Mail MimeMessage from the raw text and hands it to GreenMail, which stores
     * it directly with no SMTP step.
     */
    private void deliver(String raw) throws Exception {
        user.deliver(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * getSubfolder returns a folder object even before the folder exists; the tests call create on
     * such objects.
     */
    private static ImapFolder folder(MailStore store, String name) throws Exception {
        return (ImapFolder) store.getRootFolder().getSubfolder(name);
    }

    /**
     * Fetches the range 1 to getMessageCount, so the folder must be open. The list is then sorted,
     * because the tests index it by position and rely on no particular order from fetchMessages.
     */
    private static List<IMAPMessage> fetchAll(ImapFolder f) throws Exception {
        FetchProfile profile = new FetchProfile();
        profile.add(FetchItem.ENVELOPE);
        profile.add(FetchItem.FLAGS);
        profile.add(FetchItem.UID);
        profile.add(FetchItem.CONTENT_INFO);
        List<IMAPMessage> list = new ArrayList<>((Collection<IMAPMessage>) f.fetchMessages(new SeqRange(1, f.getMessageCount()), false, profile, null));
        Collections.sort(list, (a, b) -> a.getSequenceNumber() - b.getSequenceNumber());
        return list;
    }

    /**
     * The loop ends when read returns -1 at end of stream; with a non-empty buffer, read never
     * returns zero.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Open INBOX, list its messages with envelope and structure, and read the body text and the attachment. */
    @Test
    public void fetchesEnvelopeBodyAndAttachment() throws Exception {
        start(ServerSetupTest.IMAP, false);
        deliver(MESSAGE);
        ImapFolder inbox = folder(store, "INBOX");
        inbox.open();
        assertEquals(1, inbox.getMessageCount());
        IMAPMessage m = fetchAll(inbox).get(0);
        assertEquals("Отчет Q3", m.getSubject());
        assertEquals("Jörg", m.getFrom().getName());
        assertEquals("joe@localhost", ((mail.MessagePart) m.getRecipients(Message2.RecipientType.TO).get(0)).getAddress());
        assertEquals(1057049557000L, m.getSentDate().getTime());
        assertNotNull(m.getReceivedDate());

        MimeMultipart parts = (MimeMultipart) m.getDataHandler().getContent();
        assertEquals(2, parts.getCount());
        // trim drops any whitespace around the decoded text.
        assertEquals("Grüße", ((String) parts.getBodyPart(0).getDataHandler().getContent()).trim());
        MimeBodyPart attachment = parts.getBodyPart(1);
        assertEquals("data.bin", attachment.getFileName());
        assertEquals("attachment", attachment.getDisposition().toLowerCase());
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, (byte) 0xff}, read(attachment.getDataHandler().getInputStream()));
        // getHeader returns every value of the header; the parameters after the first ";" are cut
        // off before comparing the type.
        assertEquals("application/octet-stream", attachment.getHeader("Content-Type").get(0).toString().split(";")[0]);

        // the whole message, as the server holds it, and the same message looked up by UID
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        m.writeTo(raw);
        assertTrue(raw.toString("UTF-8").contains("AAECAwT/"));
        // The message's number is used as its UID here.
        Message2 byUid = inbox.getMessageByUid(m.getSequenceNumber());
        assertEquals(m.getSequenceNumber(), ((IMAPMessage) byUid).getSequenceNumber());
        assertEquals(2, ((MimeMultipart) byUid.getDataHandler().getContent()).getCount());
        // A UID 100 past the one stored returns null rather than throwing.
        assertNull(inbox.getMessageByUid(m.getSequenceNumber() + 100));
        inbox.close(false);
    }

    /** Flags set on the server come back on a new fetch, and UID SEARCH finds the message by them. */
    @Test
    public void setsFlagsAndSearches() throws Exception {
        start(ServerSetupTest.IMAP, false);
        deliver(MESSAGE);
        deliver(MESSAGE);
        ImapFolder inbox = folder(store, "INBOX");
        inbox.open();
        List<IMAPMessage> messages = fetchAll(inbox);
        FlagChange flags = new FlagChange();
        flags.add(FlagChange.FlagType.FLAGGED);
        flags.addCustom("$Label1");
        // Only the second message gets the flags; true means add. One FlagChange carries both a
        // system flag and a keyword.
        inbox.setFlags(Collections.singletonList(messages.get(1)), flags, true);

        List<IMAPMessage> again = fetchAll(inbox);
        assertFalse(again.get(0).getFlags().has(FlagChange.FlagType.FLAGGED));
        assertTrue(again.get(1).getFlags().has(FlagChange.FlagType.FLAGGED));
        // The server's keyword is matched ignoring case.
        assertTrue(again.get(1).getFlags().hasCustom("$label1"));
        // The search key is sent as given, and the result's string form is the UID set found, here
        // a single UID.
        assertEquals(String.valueOf(messages.get(1).getSequenceNumber()), inbox.searchUidsByString("FLAGGED").toString());

        // Removing the flags through the message itself reaches the server, as the next fresh
        // fetch shows.
        messages.get(1).updateFlags(flags, false);
        assertFalse(fetchAll(inbox).get(1).getFlags().has(FlagChange.FlagType.FLAGGED));
        inbox.close(false);
    }

    /** UID COPY reports the new UIDs (COPYUID); UID EXPUNGE then removes only the copied message. */
    @Test
    public void copiesAndExpunges() throws Exception {
        start(ServerSetupTest.IMAP, false);
        deliver(MESSAGE);
        deliver(MESSAGE);
        ImapFolder archive = folder(store, "Archive");
        // The destination must exist on the server before anything is copied into it.
        archive.create(1);
        ImapFolder inbox = folder(store, "INBOX");
        inbox.open();
        List<IMAPMessage> messages = fetchAll(inbox);
        List<IMAPMessage> first = Collections.singletonList(messages.get(0));

        final float[] progress = new float[1];
        // The progress callback receives fractions of the work done and must end at 1.
        Folder.CopyUidResult copied = inbox.copyMessages(first, archive, p -> progress[0] = p);
        assertEquals(1f, progress[0], 0f);
        // The result is read from the COPYUID response code: the validity of the destination
        // folder and one new UID per copied message.
        assertEquals(archive.getUidValidity(), copied.uidValidity);
        assertEquals(1, copied.destUids.length);
        assertEquals(1, archive.getMessageCount());

        FlagChange deleted = new FlagChange();
        deleted.add(FlagChange.FlagType.DELETED);
        // Under UID EXPUNGE (RFC 4315), only listed messages that carry \Deleted are removed, so
        // the flag is set first.
        inbox.setFlags(first, deleted, true);
        inbox.expungeUids(first);
        assertEquals(1, inbox.getMessageCount());
        // The surviving message keeps its UID after the expunge.
        assertEquals(messages.get(1).getSequenceNumber(), fetchAll(inbox).get(0).getSequenceNumber());
        inbox.close(false);

        archive.open();
        // The copy in the archive has the UID that COPYUID reported.
        assertEquals(copied.destUids[0], fetchAll(archive).get(0).getSequenceNumber());
        archive.close(false);
    }

    /** APPEND uploads a composed message with its flags and reports its UID (APPENDUID). */
    @Test
    public void appendsAMessage() throws Exception {
        start(ServerSetupTest.IMAP, false);
        ImapFolder drafts = folder(store, "Drafts");
        drafts.create(1);
        // The draft uses the store's own session.
        Message2 draft = new Message2(store.session);
        draft.setSubject("Entwurf für Montag");
        draft.setBodyText("Hallo", true);
        // The DRAFT flag is set only on the local message, so the server can learn it only from
        // the APPEND.
        draft.getFlags().add(FlagChange.FlagType.DRAFT);

        // The result is read from the APPENDUID response code.
        Folder.CopyUidResult result = drafts.appendMessages(Collections.singletonList(draft), null);
        assertNotNull(result);
        drafts.open();
        IMAPMessage stored = fetchAll(drafts).get(0);
        assertEquals(result.destUids[0], stored.getSequenceNumber());
        assertEquals("Entwurf für Montag", stored.getSubject());
        assertTrue(stored.getFlags().has(FlagChange.FlagType.DRAFT));
        // The stored body is read through getInputStream and trimmed before the comparison.
        assertEquals("Hallo", new String(read(stored.getDataHandler().getInputStream()), StandardCharsets.UTF_8).trim());
        drafts.close(false);
    }

    /** Folders are created, listed (names in modified UTF-7 on the wire, which the server decodes), renamed and deleted. */
    @Test
    public void createsRenamesAndDeletesFolders() throws Exception {
        start(ServerSetupTest.IMAP, false);
        // The folder name holds a non-ASCII character, so it crosses the wire in modified UTF-7.
        Folder projects = store.getRootFolder().getSubfolder("Entwürfe");
        projects.create(3);
        assertTrue(projects.exists());
        List<String> onServer = new ArrayList<>();
        // Asks GreenMail's host manager directly, so the check sees the names the server stored
        // rather than the client's own listing.
        for (MailFolder f : server.getManagers().getImapHostManager().listMailboxes(user, "*")) onServer.add(f.getName());
        assertTrue(onServer.toString(), onServer.contains("Entwürfe")); // GreenMail decodes "Entw&APw-rfe"
        // Only the parent is subscribed, so the subscribed listing below must contain it but not
        // the child.
        projects.setSubscribed(true);
        Folder child = projects.getSubfolder("2024");
        child.create(1);

        List<String> names = new ArrayList<>();
        // getFolders(true) lists all folders. Their string form is the full path, joined with the
        // "." that this server uses as its hierarchy separator.
        for (Object f : store.getFolders(true)) names.add(f.toString());
        assertTrue(names.toString(), names.contains("Entwürfe") && names.contains("Entwürfe.2024") && names.contains("INBOX"));
        List<String> subscribed = new ArrayList<>();
        for (Object f : store.getFolders(false)) subscribed.add(f.toString());
        assertTrue(subscribed.contains("Entwürfe") && !subscribed.contains("Entwürfe.2024"));

        // The rename stays within the same parent, and the child object takes on the new name.
        child.renameInParent("2025");
        assertEquals("2025", child.getName());
        // Freshly looked-up folder objects confirm the rename on the server.
        assertTrue(folder(store, "Entwürfe").getSubfolder("2025").exists());
        assertFalse(folder(store, "Entwürfe").getSubfolder("2024").exists());
        child.delete();
        assertFalse(child.exists());
    }

    /** A wrong password is an AuthException, as the account editor tells the user. */
    @Test
    public void wrongPasswordIsAnAuthException() throws Exception {
        start(ServerSetupTest.IMAP, false);
        // connect replaces the login that start configured with a wrong one, so login must fail
        // with AuthException.
        store.connect("127.0.0.1", server.getImap().getPort(), "joe", "wrong");
        try {
            store.login();
            fail();
        } catch (Connection.AuthException expected) {
        }
        // The same store object then logs in with the right credentials, so a failed login leaves
        // the store usable.
        store.connect("127.0.0.1", server.getImap().getPort(), "joe", "secret");
        store.login();
    }

    /** IMAPS: TLS from the start, with the account's trust manager deciding on the certificate. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's test certificate setup needs the JDK's TLS
    public void opensOverSsl() throws Exception {
        start(ServerSetupTest.IMAPS, true);
        // The store uses its trustManager field for the server certificate, so the field is set
        // before the first folder is opened.
        store.trustManager = TRUST_ALL;
        deliver(MESSAGE);
        ImapFolder inbox = folder(store, "INBOX");
        inbox.open();
        assertEquals("Отчет Q3", fetchAll(inbox).get(0).getSubject());
        inbox.close(false);
    }

    /** STARTTLS on the plain port, then AUTHENTICATE PLAIN, which a scripted server offers only over TLS. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void startsTlsAndAuthenticatesWithPlain() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(new DummySSLServerSocketFactory().getKeyStore(), "changeit".toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 gives a free port, and the backlog of 1 serves the single connection the client
        // makes.
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Each row pairs the line the client must send (null for the greeting) with the server's
        // reply, and a reply may hold several CRLF-joined lines. AUTH=PLAIN is advertised only in
        // the CAPABILITY answer after STARTTLS, so the client has to ask for capabilities again
        // once TLS is up, and then answer the "+ " continuation with its PLAIN response.
        final String[][] script = {
                {null, "* OK ready"},
                {"A1 STARTTLS", "A1 OK begin TLS"},
                {"A2 CAPABILITY", "* CAPABILITY IMAP4rev1 AUTH=PLAIN\r\nA2 OK"},
                {"A3 AUTHENTICATE PLAIN", "+ "},
                {"AGpvZQBzZWNyZXQ=", "A3 OK [CAPABILITY IMAP4rev1] logged in"},
                {"A4 LOGOUT", "* BYE\r\nA4 OK"}};
        // The list is synchronized because the server thread writes it and the test thread reads
        // it after join.
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        Thread server = new Thread(() -> {
            try (Socket plain = listener.accept()) {
                Socket s = plain;
                for (String[] step : script) {
                    if (step[0] != null) {
                        ByteArrayOutputStream line = new ByteArrayOutputStream();
                        // Reads one line byte by byte, drops CR, and stops at LF or at the end of
                        // the stream.
                        for (int c; (c = s.getInputStream().read()) != '\n' && c >= 0; ) if (c != '\r') line.write(c);
                        heard.add(line.toString("US-ASCII"));
                    }
                    s.getOutputStream().write((step[1] + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    s.getOutputStream().flush();
                    // Once the OK to STARTTLS is sent, the same connection is wrapped in a
                    // server-mode SSLSocket, and the handshake must finish before the next command
                    // is read. autoClose is false, so the try block's close of the plain socket
                    // ends the connection.
                    if (step[1].startsWith("A1 OK")) {
                        SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
                        secure.setUseClientMode(false);
                        secure.startHandshake();
                        s = secure;
                    }
                }
            } catch (Exception e) {
                // The exception text joins the heard lines, so the final comparison fails and
                // shows it.
                heard.add(e.toString());
            }
        });
        server.start();
        store = new ImapStore(RuntimeEnvironment.getApplication(), false, true, 5000, 5000, false);
        store.trustManager = TRUST_ALL;
        store.connect("127.0.0.1", listener.getLocalPort(), "joe", "secret");
        store.login();
        store.close();
        // Waits for the server thread so that heard is complete, but for at most five seconds.
        server.join(5000);
        listener.close();
        List<String> expected = new ArrayList<>();
        for (String[] step : script) if (step[0] != null) expected.add(step[0]);
        // The client must have sent exactly the scripted lines in order, tags A1 to A4 included,
        // so the tag numbering and the second CAPABILITY after TLS are checked too.
        assertEquals(expected, heard);
    }

    /** IDLE wakes up for a new message, and another thread ends it before its next command. */
    @Test
    public void idleReportsNewMail() throws Exception {
        start(ServerSetupTest.IMAP, false);
        final ImapFolder inbox = folder(store, "INBOX");
        inbox.open();
        final CountDownLatch added = new CountDownLatch(1);
        // The latch opens only when messagesAdded reports the range "1", the first message in the
        // empty INBOX; the other callbacks are left empty.
        inbox.addListener(new MailStore.StoreListener() {
            @Override
            public void messagesAdded(Folder folder, Object range) {
                if ("1".equals(range.toString())) added.countDown();
            }

            @Override
            public void flagsChanged(int uid, FlagChange flags) {
            }

            @Override
            public void messagesRemoved(boolean byUid, Collection numbers) {
            }
        });
        final Exception[] failure = new Exception[1];
        // idleWithListener blocks this thread in IDLE, and any exception is kept in failure for
        // the test thread to check.
        Thread idler = new Thread(() -> {
            try {
                inbox.idleWithListener(null);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        idler.start();
        // The pause lets the idler enter IDLE first, so that the delivery arrives as an update
        // during IDLE.
        Thread.sleep(500);
        deliver(MESSAGE);
        assertTrue(added.await(10, TimeUnit.SECONDS));
        // Called from the test thread, awaitIdle ends the IDLE, and the idler thread must then
        // return within the join timeout.
        inbox.awaitIdle();
        idler.join(10000);
        assertFalse(idler.isAlive());
        assertNull(failure[0]);
        // The message count already includes the message reported during IDLE.
        assertEquals(1, inbox.getMessageCount());
        inbox.close(false);
    }
}
