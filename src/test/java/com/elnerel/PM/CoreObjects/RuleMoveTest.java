package com.elnerel.PM.CoreObjects;

import static com.elnerel.PM.GreenMailAccount.waitFor;
import static org.junit.Assert.assertEquals;

import com.elnerel.PM.GreenMailAccount;
import com.elnerel.PM.ProfiMailApp;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import app.task.SyncFolderTask;

/**
 * A rule saved to Rules.json that moves the mail of one sender: the next check of an IMAP inbox on
 * GreenMail moves that mail to the rule's folder on the server, and the rest stays. A STOP action
 * ends the rules that act.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleMoveTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	@org.junit.Rule
	public final GreenMailAccount mail = new GreenMailAccount(ServerSetupTest.SMTP_IMAP);

	private static Set<String> subjects(MailFolder folder) throws Exception {
		Set<String> s = new HashSet<>();
		for (Object m : folder.getMessages())
			s.add(((com.icegreen.greenmail.store.StoredMessage) m).getMimeMessage().getSubject());
		return s;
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
		MailFolder annBox = mail.host().createMailbox(mail.user, "Ann");
		mail.host().subscribe(mail.user, "Ann");
		Account account = mail.addAccount("imap");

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

		MailFolder inbox = mail.inbox();
		GreenMailAccount.append(inbox, "Invoice", false);
		MimeMessage bob = GreenMailAccount.message("Hello");
		bob.setFrom("Bob <bob@example.org>");
		bob.setText("Hello");
		bob.saveChanges();
		GreenMailAccount.append(inbox, bob, false);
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
