package com.elnerel.PM.CoreObjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elnerel.PM.ProfiMailApp;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.task.SyncFolderTask;

/**
 * A rule saved to Rules.json that moves the mail of one sender: the next check of an IMAP inbox on
 * GreenMail moves that mail to the rule's folder on the server, and the rest stays. A STOP action
 * ends the rules that act.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleMoveTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	private final GreenMail server = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
	private Account account;

	@After
	public void stop() {
		if (account != null)
			account.cancelTasks();
		server.stop();
	}

	private static void append(MailFolder folder, String from, String subject) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(from);
		m.setRecipients(Message.RecipientType.TO, "joe@localhost");
		m.setSubject(subject);
		m.setText(subject);
		m.saveChanges();
		folder.appendMessage(m, new Flags(), new Date());
	}

	private static Set<String> subjects(MailFolder folder) throws Exception {
		Set<String> s = new HashSet<>();
		for (Object m : folder.getMessages())
			s.add(((com.icegreen.greenmail.store.StoredMessage) m).getMimeMessage().getSubject());
		return s;
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out: " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** A matching rule whose actions hold STOP ends the list of rules that act on a message. */
	@Test
	public void stopEndsTheMatchingRules() {
		RuleList rules = new RuleList();
		for (SyncFolderTask.MessageAction last : new SyncFolderTask.MessageAction[]{SyncFolderTask.MessageAction.STOP, SyncFolderTask.MessageAction.MARK_READ}) {
			Rule r = new Rule(last.label);
			r.matchAll = true;
			r.actions.add(new Rule.Action(SyncFolderTask.MessageAction.MARK_READ));
			r.actions.add(new Rule.Action(last));
			rules.add(0, r);
		}
		assertEquals(2, rules.findMatchingRules(new RuleList.RuleMatchContext()).size());
		rules.add(0, rules.remove(1));
		assertEquals(1, rules.findMatchingRules(new RuleList.RuleMatchContext()).size());
	}

	@Test
	public void ruleMovesMailFromSenderOnNextCheck() throws Exception {
		server.start();
		GreenMailUser user = server.setUser("joe@localhost", "joe", "secret");
		ImapHostManager host = server.getManagers().getImapHostManager();
		MailFolder annBox = host.createMailbox(user, "Ann");
		host.subscribe(user, "Ann");

		app.loadAccounts();
		Account a = new Account(app);
		a.name = "imap";
		a.email = "joe@localhost";
		a.incoming.protocol = "imap";
		a.incoming.host = a.outgoing.host = "127.0.0.1";
		a.incoming.port = server.getImap().getPort();
		a.incoming.username = a.outgoing.username = "joe";
		a.incoming.password = a.outgoing.password = "secret";
		a.outgoing.protocol = "smtp";
		a.outgoing.port = server.getSmtp().getPort();
		a.saveAccount(0);
		a.createInboxFolder().saveToDb(a.rowId);
		app.resetCachedData();
		assertTrue(app.loadAccounts());
		account = app.findAccountById(a.rowId);

		// the first check brings the folder list
		account.checkMail(true);
		waitFor("folder Ann", () -> account.findChild("Ann") != null && account.findChild("Ann").rowId != 0
				&& account.findConnectedChild().getCurrent() == null);
		Folder2 ann = account.findChild("Ann");

		Rule rule = new Rule("From Ann");
		rule.getConditionList().add(new Rule.Condition(Rule.ConditionType.SENDER, Rule.TextOp.CONTAINS, "ann@example.org"));
		rule.actions.add(new Rule.Action(SyncFolderTask.MessageAction.MOVE_TO_FOLDER, ann.rowId));
		app.rules.add(rule);
		app.saveRules();
		app.rules.load(app);
		assertEquals(1, app.rules.size());

		MailFolder inbox = host.getInbox(user);
		append(inbox, "Ann <ann@example.org>", "Invoice");
		append(inbox, "Bob <bob@example.org>", "Hello");
		account.checkMail(true);

		waitFor("moved on the server", () -> {
			try {
				return subjects(annBox).contains("Invoice") && !subjects(inbox).contains("Invoice");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(Set.of("Hello"), subjects(inbox));
	}
}
