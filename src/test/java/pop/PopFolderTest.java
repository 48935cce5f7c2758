/*
 * Runs the POP3 protocol against a GreenMail server. Each test starts its own server on a free
 * port, with one user, bob, whose login is "bob" and whose password is "secret". The main test
 * delivers two messages and reads their UIDs from GreenMail's own store. It then finds them
 * through the folder by UID, fetches headers and content, deletes one, and reopens the folder.
 * This checks that the server and the folder's message objects agree. ENV is public so the SMTP
 * test can build its protocol with the same environment.
 */
package pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import mail.Connection;
import mail.FetchItem;
import mail.FetchProfile;
import mail.Folder;
import mail.MailException;
import mail.Message2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.AppEnvironment;
import unnamed.Pop3Protocol;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The POP3 store against GreenMail: listing by UIDL, reading, deleting, a refused login. */
public class PopFolderTest {
    /** What the application hands the protocols; here it logs nothing. */
    public static final AppEnvironment ENV = new AppEnvironment() {
        // Every lookup here answers null and the log level is 0. getAppVersion is the only member
        // that returns a real value.
        public PrintStream getLogStream() {
            return null;
        }

        public String getMailDir() {
            return null;
        }

        public int getLogLevel() {
            return 0;
        }

        public String lookup(String name) {
            return null;
        }

        public int getAppVersion() {
            return 1;
        }
    };

    private GreenMail server;
    private GreenMailUser bob;

    @Before
    public void start() {
        // dynamicPort keeps parallel runs from clashing over a fixed port, so the tests always ask
        // server.getPop3().getPort() for the port that was really bound.
        server = new GreenMail(ServerSetupTest.POP3.dynamicPort());
        server.start();
        bob = server.setUser("bob@localhost", "bob", "secret");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** GreenMail's POP3 has no STLS: each login fails, none goes on over the plain connection. */
    @Test
    public void refusedStlsLeavesNoPlainLogin() {
        Pop3Protocol store = new Pop3Protocol(ENV, "pop3t", false, true, 5000, 5000, false);
        store.configure("127.0.0.1", server.getPop3().getPort(), "bob", "secret");
        // The loop tries twice so that the second attempt also runs after a failed first one. A
        // retry must fail too, rather than reuse a half-made connection.
        for (int i = 0; i < 2; i++) {
            try {
                store.login();
                fail("logged in without TLS");
            } catch (MailException expected) {
            }
        }
    }

    /**
     * Only configures the store. No connection is made until the folder is opened, so a wrong
     * password shows up on open().
     */
    private Pop3Protocol store(String password) {
        Pop3Protocol store = new Pop3Protocol(ENV, "pop3", false, false, 5000, 5000, false);
        store.configure("127.0.0.1", server.getPop3().getPort(), "bob", password);
        return store;
    }

    /**
     * GreenMail keeps POP3 mail in the same inbox its IMAP manager exposes. The test relies on
     * index 0 being the first delivered message.
     */
    private List<String> serverUids() throws Exception {
        List<String> uids = new ArrayList<>();
        for (StoredMessage m : server.getManagers().getImapHostManager().getInbox(bob).getMessages())
            uids.add(String.valueOf(m.getUid()));
        return uids;
    }

    @Test
    public void listsReadsAndDeletes() throws Exception {
        bob.deliver(GreenMailUtil.createTextEmail("bob@localhost", "ann@localhost", "First", "one", ServerSetupTest.SMTP));
        // A body line that begins with "." is sent dot-stuffed under POP3. The reader must strip
        // the extra dot, which the content assertion below checks.
        bob.deliver(GreenMailUtil.createTextEmail("bob@localhost", "ann@localhost", "Second",
                "line\r\n.starts with a dot\r\nend", ServerSetupTest.SMTP));
        List<String> uids = serverUids();
        Pop3Protocol store = store("secret");
        Folder folder = store.getRootFolder().getSubfolder("INBOX");
        PopFolder inbox = (PopFolder) folder;
        inbox.open();
        assertEquals(2, inbox.getMessageCount());

        // The UIDs are asked for out of order, with an unknown one in the middle. The result keeps
        // the request's order and puts null where no message has that UID, so index 0 is the
        // second message and index 2 the first.
        List found = new ArrayList(inbox.getMessageObjects(Arrays.asList(uids.get(1), "gone", uids.get(0)), true));
        assertNull(found.get(1));
        PopMessage second = (PopMessage) found.get(0), first = (PopMessage) found.get(2);
        assertEquals(uids.get(0), first.getUid());
        // The size is known from the listing alone, before any fetch.
        assertTrue(second.getSize() > 0);

        FetchProfile headers = new FetchProfile();
        headers.add(FetchItem.ENVELOPE);
        // The callback argument may be null. An ENVELOPE fetch is enough to fill in the subject.
        inbox.fetchItems(Collections.singletonList(first), headers, null);
        assertEquals("First", first.getSubject());
        FetchProfile content = new FetchProfile();
        content.add(FetchItem.CONTENT_INFO);
        // A one-element array lets the lambda count calls. One message fetched gives exactly one
        // call.
        int[] calls = {0};
        inbox.fetchItems(Collections.singletonList(second), content, () -> calls[0]++);
        assertEquals(1, calls[0]);
        // trim drops the line break the message body ends with.
        assertEquals("line\r\n.starts with a dot\r\nend", second.getDataHandler().getContent().toString().trim());

        // deleting commits with QUIT; the next session lists only the other message
        inbox.storeMessages(Collections.singletonList(first), true);
        // Deleting with QUIT also closes the folder, so it must be opened again before the next
        // listing.
        assertFalse(inbox.isOpen());
        assertEquals(Collections.singletonList(uids.get(1)), serverUids());
        inbox.open();
        assertEquals(1, inbox.getMessageCount());
        // Both original UIDs are asked for again. The deleted one now maps to null, and the
        // survivor comes back as the same object, kept across sessions.
        List again = new ArrayList(inbox.getMessageObjects(uids, false));
        assertNull(again.get(0));
        assertSame(second, again.get(1));
        assertTrue(first.isExpunged());
        assertSame(second, inbox.getMessageByUid(uids.get(1)));
        store.close();
    }

    @Test
    public void refusedLogin() throws Exception {
        // The wrong password fails on opening the root folder, as an AuthException. finally closes
        // the store even though login never succeeded.
        Pop3Protocol store = store("wrong");
        try {
            store.getRootFolder().open();
            fail();
        } catch (Connection.AuthException expected) {
        } finally {
            store.close();
        }
    }
}
