/*
 * Runs the app's mail check against a GreenMail server that the GreenMailAccount rule starts on
 * test ports for SMTP, POP3 and IMAP. Each test puts messages into the server's mailboxes with
 * append, adds an IMAP or POP3 account through the rule, and starts checkMail, a folder refresh or
 * the outbox send. The work runs in the background, so the tests poll with waitFor until the
 * folder's counts, stored subjects and bodies reach the expected state. find reads the server
 * side, while subjects and withBody read what the app stored. Some tests change the shared
 * app.config or app.rules before the check starts.
 */
package app.task;

import static com.elnerel.PM.GreenMailAccount.append;
import static com.elnerel.PM.GreenMailAccount.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.AccountFolder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Rule;
import com.elnerel.PM.GreenMailAccount;
import com.elnerel.PM.ProfiMailApp;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Flags;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import mail.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.util.QuoteUtils;

/**
 * Checking mail from the account list: GreenMail holds the mail of an IMAP and a POP3 account, and
 * the application's own refresh brings it into the folders.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckMailTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	@org.junit.Rule
	public final GreenMailAccount mail = new GreenMailAccount(ServerSetupTest.SMTP_POP3_IMAP);

	/**
	 * Linear scan of a server mailbox for the first message with the given subject. Throws an
	 * AssertionError when none matches or when a message's MIME content cannot be read.
	 */
	private static StoredMessage find(MailFolder folder, String subject) {
		try {
			for (StoredMessage m : folder.getMessages())
				if (subject.equals(m.getMimeMessage().getSubject()))
					return m;
		} catch (MessagingException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError(subject);
	}

	/**
	 * Collects the subjects of the locally stored messages into a set, so order does not matter
	 * and two messages with the same subject count once.
	 */
	private static Set<String> subjects(Folder2 folder) {
		Set<String> s = new HashSet<>();
		for (Object m : folder.loadMailMessages(false))
			s.add(((MailMessage) m).subject);
		return s;
	}

	/**
	 * Counts the stored messages whose body has been downloaded, as opposed to headers only.
	 */
	private static int withBody(Folder2 folder) {
		int n = 0;
		for (Object m : folder.loadMailMessages(false))
			if (((MailMessage) m).hasBody())
				n++;
		return n;
	}

	private static Set<String> set(String... s) {
		return new HashSet<>(Arrays.asList(s));
	}

	@Test
	public void imapCheckBringsFoldersMessagesBodiesAndCounts() throws Exception {
		// An unmetered Wi-Fi network, so the check downloads bodies as well as headers. Tests that
		// skip this call run on the rule's default, which the second test treats as metered.
		mail.network(ConnectivityManager.TYPE_WIFI);
		MailFolder inbox = mail.inbox();
		append(inbox, "One", false);
		// The last argument to append marks the message read, so "Two" is read and the inbox holds
		// 2 unread and 1 read.
		append(inbox, "Two", true);
		append(inbox, "Three", false);
		// Work is created and subscribed for the test user on the server, and after the check it
		// is found by name under the account.
		MailFolder work = mail.host().createMailbox(mail.user, "Work");
		mail.host().subscribe(mail.user, "Work");
		append(work, "Four", false);
		Account acc = mail.addAccount("imap");
		Folder2 in = acc.findConnectedChild();

		acc.checkMail(true);
		// waitFor polls the condition until it holds; the label names what is awaited.
		waitFor("inbox with bodies", () -> in.getStatsObject().unread == 2 && in.getStatsObject().read == 1 && withBody(in) == 3);
		assertEquals(set("One", "Two", "Three"), subjects(in));
		QuoteUtils.BodyText body = ((MailMessage) in.loadMailMessages(false).iterator().next()).getBody();
		// Each message append creates has a body beginning with "Text of ", which shows the
		// downloaded body is the real one.
		assertTrue(body.text.startsWith("Text of "));
		// The unified inbox sums the unread counts of all accounts, which here gives the inbox's
		// 2.
		waitFor("unified inbox", () -> app.getUnifiedFolder().getStatsObject().unread == 2);

		Folder2 w = acc.findChild("Work");
		assertNotNull(w);
		// A nonzero rowId shows the discovered folder was saved to the database.
		assertTrue(w.rowId != 0);
		w.setExpanded(false);
		waitFor("Work", () -> w.getStatsObject().unread == 1);
		assertEquals(set("Four"), subjects(w));
	}

	/** A second check takes the server's flags, drops what the server removed, and keeps the rest. */
	@Test
	public void imapRecheckFollowsServerFlagsAndRemovals() throws Exception {
		MailFolder inbox = mail.inbox();
		append(inbox, "One", false);
		append(inbox, "Two", false);
		append(inbox, "Three", false);
		Account acc = mail.addAccount("imap");
		Folder2 in = acc.findConnectedChild();
		acc.checkMail(true);
		// A null getCurrent() is taken as the folder having no running task, so the first check
		// has finished.
		waitFor("first check", () -> in.getStatsObject().unread == 3 && in.getCurrent() == null);
		// metered network: headers only
		assertEquals(0, withBody(in));

		// "One" becomes seen and "Three" is deleted and expunged on the server. The recheck should
		// then give "One" read, "Two" unread and no "Three": 1 unread and 1 read.
		inbox.setFlags(new Flags(Flags.Flag.SEEN), true, find(inbox, "One").getUid(), null, false);
		inbox.setFlags(new Flags(Flags.Flag.DELETED), true, find(inbox, "Three").getUid(), null, false);
		inbox.expunge();
		acc.checkMail(true);
		waitFor("second check", () -> in.getStatsObject().unread == 1 && in.getStatsObject().read == 1);
		assertEquals(set("One", "Two"), subjects(in));
	}

	/** A rule's actions run on new mail: here read on the server too, and the body despite a metered network. */
	@Test
	public void rulesActOnNewMail() throws Exception {
		MailFolder inbox = mail.inbox();
		append(inbox, "One", false);
		Rule rule = new Rule("all");
		rule.matchAll = true;
		// MARK_READ should set SEEN on the server, and GET_ENTIRE_MESSAGE fetches the body even
		// though this test keeps the default metered network.
		rule.actions.add(new Rule.Action(SyncFolderTask.MessageAction.MARK_READ));
		rule.actions.add(new Rule.Action(SyncFolderTask.MessageAction.GET_ENTIRE_MESSAGE));
		app.rules.add(rule);
		Account acc = mail.addAccount("imap");
		Folder2 in = acc.findConnectedChild();

		acc.checkMail(true);
		// the flag upload stores the message's flags; the body stays
		waitFor("seen on the server and stored", () -> find(inbox, "One").getFlags().contains(Flags.Flag.SEEN)
				&& ((MailMessage) in.loadMailMessages(false).iterator().next()).getDirtyBits() == 0);
		waitFor("read with body", () -> in.getStatsObject().read == 1 && withBody(in) == 1);
	}

	@Test
	public void pop3CheckStoresNewMailAsUnreadAndDropsWhatTheServerDeleted() throws Exception {
		mail.network(ConnectivityManager.TYPE_WIFI);
		MailFolder inbox = mail.inbox();
		append(inbox, "One", false);
		append(inbox, "Two", false);
		Account acc = mail.addAccount("pop3");
		Folder2 in = acc.findConnectedChild();

		acc.checkMail(true);
		waitFor("inbox", () -> in.getStatsObject().unread == 2 && withBody(in) == 2 && in.getCurrent() == null);
		assertEquals(set("One", "Two"), subjects(in));

		// After "One" is removed and "Five" is added on the server, the second POP3 check should
		// hold "Two" and "Five", both unread.
		inbox.setFlags(new Flags(Flags.Flag.DELETED), true, find(inbox, "One").getUid(), null, false);
		inbox.expunge();
		append(inbox, "Five", false);
		acc.checkMail(true);
		waitFor("second check", () -> subjects(in).equals(set("Two", "Five")));
		waitFor("counts", () -> in.getStatsObject().unread == 2);
	}

	@Test
	public void wrongPasswordShowsTheServersRefusal() throws Exception {
		Account a = mail.newAccount("imap");
		a.incoming.password = "wrong";
		// The account is built with a wrong password before it is saved. A direct login then
		// captures the server's refusal text, which the toast title must match.
		Account acc = mail.save(a);
		String expected = null;
		try {
			acc.getFolder().login();
			fail();
		} catch (Connection.AuthException e) {
			expected = e.getMessage();
		}
		Object observer = new Object();
		app.postEvent(50, observer);
		Folder2 in = acc.findConnectedChild();

		acc.checkMail(true);
		waitFor("error", () -> in.getCurrent() instanceof ErrorToast);
		assertEquals(expected, in.getCurrent().getTitle().toString());
		assertTrue(in.loadMailMessages(false).isEmpty());
		app.postEvent(51, observer);
	}

	@Test
	public void offlineModeRefusesToConnect() throws Exception {
		append(mail.inbox(), "One", false);
		Account acc = mail.addAccount("imap");
		Folder2 in = acc.findConnectedChild();
		// Offline mode is switched on only after the account exists. The check and the folder's
		// expansion must then both end in an ErrorToast.
		app.config.offline = true;

		acc.checkMail(true);
		in.setExpanded(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(acc.getCurrent() instanceof ErrorToast);
		assertTrue(in.getCurrent() instanceof ErrorToast);
		// The pause gives any background work time to store something before the assertion that
		// nothing was stored.
		Thread.sleep(500);
		assertTrue(in.loadMailMessages(false).isEmpty());
	}

	/** A folder's refresh keeps it open with IDLE, and mail that arrives then is stored. */
	@Test
	public void idlingFolderStoresMailAsItArrives() throws Exception {
		Account acc = mail.addAccount("imap");
		Folder2 in = acc.findConnectedChild();
		// Expanding the folder starts its refresh, which is expected to end with the folder
		// idling.
		in.setExpanded(true);
		waitFor("idle", in::isIdling);

		append(mail.inbox(), "Late", false);
		waitFor("new mail", () -> subjects(in).equals(set("Late")));
		waitFor("idle again", in::isIdling);
		// A refresh ends the idle, and the message that arrived during it stays counted as unread.
		in.refresh();
		waitFor("stopped", () -> !in.isIdling());
		assertEquals(1, in.getStatsObject().unread);
	}

	@Test
	public void outboxIsSentThroughSmtp() throws Exception {
		mail.addAccount("pop3");
		AccountFolder outbox = app.getOutbox();
		MailMessage m = new MailMessage(outbox);
		m.fromAddress = MailMessage.parseAddress("Joe <joe@localhost>");
		m.toAddresses = MailMessage.parseAddressList("Ann <ann@example.org>");
		m.subject = "Report";
		m.setFlags(0x2000);
		m.saveToDatabase();
		m.setBody(new QuoteUtils.BodyText("See you", false));

		// Sending goes through the SMTP server of the account just added. waitForIncomingEmail
		// waits up to 20000 ms for 1 message.
		outbox.refresh2();
		assertTrue(mail.server.waitForIncomingEmail(20000, 1));
		MimeMessage sent = mail.server.getReceivedMessages()[0];
		assertEquals("Report", sent.getSubject());
		assertEquals("ann@example.org", sent.getAllRecipients()[0].toString().replaceAll(".*<|>", ""));
		waitFor("outbox empty", () -> outbox.loadMailMessages(false).isEmpty());
	}
}
