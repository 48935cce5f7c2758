/*
 * Sends mail through SmtpProtocol to a GreenMail SMTP server started per test on a free port,
 * using the same ENV as the POP3 test. The login helper connects and authenticates as ann before
 * anything is sent. One message addressed with To, Cc and Bcc must reach each recipient's
 * GreenMail inbox, with the Bcc header missing from the copies delivered. A wrong password must
 * fail with AuthException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import mail.Connection;
import mail.MailSession;
import mail.Message2;
import mail.MessagePart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pop.PopFolderTest;

import java.util.Collections;
import java.util.List;

/** The SMTP transport against GreenMail: a message to To, Cc and Bcc, a refused login. */
public class SmtpProtocolTest {
    private GreenMail server;

    @Before
    public void start() {
        server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        server.start();
        // Only ann is set up, and login authenticates as "ann".
        server.setUser("ann@localhost", "ann", "secret");
    }

    @After
    public void stop() {
        server.stop();
    }

    private SmtpProtocol login(String password) throws Exception {
        // connect must come before login. The helper hands back a protocol that is already logged
        // in.
        SmtpProtocol smtp = new SmtpProtocol(PopFolderTest.ENV, false, false, 5000, 5000, false);
        smtp.connect("127.0.0.1", server.getSmtp().getPort(), "ann", password);
        smtp.login();
        return smtp;
    }

    @Test
    public void sendsToEachRecipient() throws Exception {
        Message2 msg = new Message2(new MailSession(null));
        msg.setFrom(new MessagePart("ann@localhost", "Ann"));
        msg.setRecipients(Message2.RecipientType.TO, Collections.singletonList(new MessagePart("bob@localhost", null)));
        msg.setRecipients(Message2.RecipientType.CC, Collections.singletonList(new MessagePart("carol@localhost", null)));
        msg.setRecipients(Message2.RecipientType.BCC, Collections.singletonList(new MessagePart("dave@localhost", null)));
        msg.setSubject("Hello");
        // A line starting with dots has one extra dot added on the SMTP wire, and the receiver
        // strips it. The received body below must still have both dots.
        msg.setBodyText("first\r\n..second starts with dots\r\n", true);
        // A one-element array lets the lambda keep the last progress value; 1 means the send
        // completed.
        float[] progress = {0};
        SmtpProtocol smtp = login("secret");
        smtp.send(msg, p -> progress[0] = p);
        smtp.close();

        assertEquals(1f, progress[0], 0f);
        for (String user : new String[]{"bob@localhost", "carol@localhost", "dave@localhost"}) {
            List<StoredMessage> got = server.getManagers().getImapHostManager()
                    .getInbox(server.getUserManager().getUserByEmail(user)).getMessages();
            assertEquals(user, 1, got.size());
            MimeMessage m = got.get(0).getMimeMessage();
            assertEquals("Hello", m.getSubject());
            // dave receives the message even though no delivered copy carries a Bcc header, so Bcc
            // goes only to the envelope recipients.
            assertNull(m.getHeader("Bcc"));
            // trim drops the trailing line break of the body.
            assertEquals("first\r\n..second starts with dots", m.getContent().toString().trim());
        }
        // the Bcc header is kept on the message, e.g. for the copy in Sent
        assertEquals("dave@localhost", msg.getJoinedHeader("Bcc", ","));
    }

    @Test
    public void refusedLogin() throws Exception {
        try {
            // With a wrong password login() throws AuthException, so close() and fail() are never
            // reached.
            login("wrong").close();
            fail();
        } catch (Connection.AuthException expected) {
        }
    }
}
