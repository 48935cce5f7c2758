/*
 * Drives the composer end to end against GreenMail's SMTP and POP3 servers under Robolectric. Each
 * test opens a ComposeActivity, either through ComposeActivity.ComposeAction from a bare host
 * activity or from a mailto intent sent to NewMailActivity. It then fills or checks the fields and
 * calls send. After that it polls with waitFor until the server's received messages, the outbox's
 * current task or the local folders reach the expected state. The recursive MIME helpers near the
 * end read recipients, plain text and named attachments from what the server received, while later
 * and listOfOne pump the main looper so delayed recounts and list loads take place.
 */
package com.elnerel.PM.Fragment;

import static com.elnerel.PM.GreenMailAccount.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.AccountFolder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.GreenMailAccount;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import app.task.ErrorToast;
import app.util.EmailAddress;
import app.util.QuoteUtils;

/**
 * The composer: a new message and a reply to all go out through GreenMail's SMTP with their
 * recipients, subject, quote and attachment, and a copy lands in Sent; a forward of a fetched message
 * carries the forward header, the quote and its attachment; a message without recipients is
 * refused by the send, does not hold back the next and is mended from the outbox; a draft stays
 * unsent and reopens from the outbox's row to be sent; a mailto link opens the composer filled
 * in. Recipients have dotted domains, as the app's address check wants; GreenMail
 * delivers to any domain, and counts one SMTP transaction (not one mailbox) per incoming email.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	@Rule
	public final GreenMailAccount mail = new GreenMailAccount(ServerSetupTest.SMTP_POP3);
	private Account account;
	private Folder2 sent;
	private Activity host;

	@Before
	public void start() {
		// Runs before every test, so each composer sees an account with a Sent folder already
		// stored.
		account = mail.addAccount("pop3");
		sent = new Folder2(account, account);
		sent.setNameValue("Sent");
		// The tests look for the sent copy in this folder, so it is added to the account's
		// children and saved under the account's row id before anything is sent.
		sent.specialType = 3;
		account.addChild(sent);
		sent.saveToDb(account.rowId);
		// A plain activity serves as the launcher that the compose actions start from;
		// startedComposer is then handed this host to get the composer it started.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void newMessageGoesOutWithRecipientsSubjectAndAttachment() throws Exception {
		// With no source message, this opens an empty composer for a new message.
		new ComposeActivity.ComposeAction(account, host, null, 0).run();
		ComposeActivity c = MenuTestSupport.startedComposer(host);
		assertEquals("joe@localhost", c.message.fromAddress.address);
		// rows[0] ends up in the To header: the display name "Carol" is dropped by addresses(),
		// leaving bob and carol.
		c.rows[0].input.setText("bob@example.com, Carol <carol@example.com>");
		// rows[2] is delivered but appears in no header, as the Bcc and deliveredTo asserts below
		// show.
		c.rows[2].input.setText("dave@example.com");
		c.subjectView.setText("Report");
		c.bodyView.setText("Numbers attached.");
		File file = new File(app.getCacheDir(), "report.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("1,2,3".getBytes(StandardCharsets.US_ASCII));
		}
		c.addAttachment(Uri.fromFile(file));
		c.send();

		// The wait ends when the server has recorded three received messages, one for each
		// recipient entered above.
		waitFor("delivered to all three", () -> mail.server.getReceivedMessages().length == 3);
		MimeMessage m = mail.server.getReceivedMessages()[0];
		assertEquals("Report", m.getSubject());
		assertEquals(set("bob@example.com", "carol@example.com"), addresses(m, Message.RecipientType.TO));
		assertNull("Bcc is not sent", m.getHeader("Bcc"));
		// Checked per mailbox rather than per header, because dave is present only as a hidden
		// recipient.
		assertEquals(set("bob@example.com", "carol@example.com", "dave@example.com"), deliveredTo());
		assertTrue(text(m).contains("Numbers attached."));
		Part attachment = find(m, "report.txt");
		assertEquals("1,2,3", read(attachment.getInputStream()));

		// Both conditions are awaited together, since the message leaves the outbox and its copy
		// reaches Sent only after delivery has finished.
		waitFor("copy in Sent, outbox empty", () -> sent.loadMailMessages(false).size() == 1 && app.getOutbox().loadMailMessages(false).isEmpty());
		MailMessage copy = (MailMessage) sent.loadMailMessages(false).iterator().next();
		assertEquals("Report", copy.subject);
		assertTrue(copy.isSent());
	}

	@Test
	public void replyToAllQuotesTheSourceAndAddressesEveryoneElse() throws Exception {
		Folder2 inbox = account.findConnectedChild();
		MailMessage source = new MailMessage(inbox);
		source.fromAddress = new EmailAddress("Bob", "bob@example.com");
		// The account's own address is in To so the test can show that reply-to-all drops it: the
		// result has bob in To and carol and dave in Cc.
		source.toAddresses = new EmailAddress[]{new EmailAddress(null, "joe@localhost"), new EmailAddress(null, "carol@example.com")};
		source.ccAddresses = new EmailAddress[]{new EmailAddress(null, "dave@example.com")};
		source.subject = "Plans";
		source.messageId = "m1@localhost";
		// sentSeconds holds whole seconds since the epoch, so the millisecond clock is divided by
		// 1000.
		source.sentSeconds = (int) (System.currentTimeMillis() / 1000);
		source.setFlags(0x10);
		source.saveToDatabase();
		source.setBody(new QuoteUtils.BodyText("Shall we meet?", false));

		// Mode 3 with a source gives the reply-to-all asserted below, with "Re:" prefixed to the
		// subject.
		new ComposeActivity.ComposeAction(account, host, source, 3).run();
		ComposeActivity c = MenuTestSupport.startedComposer(host);
		c.send();

		waitFor("delivered to all three", () -> mail.server.getReceivedMessages().length == 3);
		MimeMessage m = mail.server.getReceivedMessages()[0];
		assertEquals("Re: Plans", m.getSubject());
		// The source's messageId comes back wrapped in angle brackets.
		assertEquals("<m1@localhost>", m.getHeader("In-Reply-To", null));
		assertEquals(set("bob@example.com"), addresses(m, Message.RecipientType.TO));
		assertEquals(set("carol@example.com", "dave@example.com"), addresses(m, Message.RecipientType.CC));
		String text = text(m);
		assertTrue(text, text.contains("Shall we meet?"));
		assertTrue(text, text.contains("wrote:"));
		// The message is reloaded from the database, so the answered flag must have been stored
		// and not just set in memory.
		assertTrue(app.loadMessage(source.rowId).isAnswered());
	}

	@Test
	public void forwardOfAFetchedMessageCarriesHeaderQuoteAndAttachment() throws Exception {
		// The mail goes to the account's own address over SMTP, and checkMail then fetches it over
		// POP3, so the forward works on a fetched message with a real attachment part.
		GreenMailUtil.sendAttachmentEmail("joe@localhost", "bob@example.com", "Notes", "See the notes.",
				"1,2,3".getBytes(StandardCharsets.US_ASCII), "text/plain", "notes.txt", "notes", mail.server.getSmtp().getServerSetup());
		Folder2 inbox = account.findConnectedChild();
		account.checkMail(true);
		// A null current task on the inbox means the fetch has finished, so the listed message is
		// complete.
		waitFor("fetched", () -> inbox.loadMailMessages(false).size() == 1 && inbox.getCurrent() == null);
		MailMessage source = (MailMessage) inbox.loadMailMessages(false).iterator().next();

		new ComposeActivity.ComposeAction(account, host, source, 2).run();
		ComposeActivity c = MenuTestSupport.startedComposer(host);
		c.rows[0].input.setText("carol@example.com");
		c.send();

		// The original mail to joe@localhost is also on the server, so filtering by the
		// example.com domain leaves only the forward.
		waitFor("forwarded", () -> mail.server.getReceivedMessagesForDomain("example.com").length == 1);
		MimeMessage m = mail.server.getReceivedMessagesForDomain("example.com")[0];
		assertEquals("Fwd: Notes", m.getSubject());
		String text = text(m);
		assertTrue(text, text.contains(app.getString(R.string.forward_header)) && text.contains("See the notes."));
		assertEquals("1,2,3", read(find(m, "notes.txt").getInputStream()));
	}

	@Test
	public void messageWithoutRecipientIsRefusedAndDoesNotHoldBackTheNext() throws Exception {
		new ComposeActivity.ComposeAction(account, host, null, 0).run();
		ComposeActivity c = MenuTestSupport.startedComposer(host);
		c.subjectView.setText("Nobody");
		// With no recipient entered, the send is expected to fail rather than deliver anything.
		c.send();

		AccountFolder outbox = app.getOutbox();
		// The refusal is shown as an ErrorToast task on the outbox, and nothing reaches the
		// server.
		waitFor("send refused", () -> outbox.getCurrent() instanceof ErrorToast);
		assertEquals(0, mail.server.getReceivedMessages().length);

		new ComposeActivity.ComposeAction(account, host, null, 0).run();
		c = MenuTestSupport.startedComposer(host);
		c.rows[0].input.setText("bob@example.com");
		c.subjectView.setText("Somebody");
		c.send();
		waitFor("the next one delivered", () -> mail.server.getReceivedMessages().length == 1);
		assertEquals("Somebody", mail.server.getReceivedMessages()[0].getSubject());
		// Sending the second message makes the outbox try the refused one again; it fails again
		// with the "No recipients" toast while the good one is delivered.
		waitFor("refused again", () -> outbox.getCurrent() instanceof ErrorToast);
		assertEquals("No recipients", outbox.getCurrent().getTitle().toString());
		Collection left = outbox.loadMailMessages(false);
		assertEquals(1, left.size());
		MailMessage refused = (MailMessage) left.iterator().next();
		assertEquals("Nobody", refused.subject);
		// The refused message stays queued as an outgoing message, not as a draft, and only the
		// delivered one has a copy in Sent.
		assertFalse(refused.isDraft());
		assertEquals(1, sent.loadMailMessages(false).size());

		// opened from the outbox, it is mended and goes out
		Intent list = new Intent(app, MessageListActivity.class).putExtras(MessageListFragment.createArgs(outbox, false));
		MessageListFragment f = listOfOne(list);
		MenuTestSupport.clickRow(f.getListView(), 0);
		c = MenuTestSupport.startedComposer(f.getActivity());
		// Clicking the outbox row reopens the same stored message, so sending it replaces the
		// refused entry instead of adding a new one.
		assertEquals(refused.rowId, c.message.rowId);
		c.rows[0].input.setText("carol@example.com");
		c.send();
		waitFor("mended one delivered", () -> mail.server.getReceivedMessages().length == 2);
		// Index 1 is the second message received, which is the mended one.
		assertEquals("Nobody", mail.server.getReceivedMessages()[1].getSubject());
	}

	@Test
	public void draftStaysUnsentAndReopensFromTheOutboxRowToBeSent() throws Exception {
		AccountListFragment list = MenuTestSupport.startAccountList().get().accountListFragment;
		// what the list started on its start (its permission request) is not looked at
		shadowOf(list.getActivity()).clearNextStartedActivities();
		new ComposeActivity.ComposeAction(account, host, null, 0).run();
		ComposeActivity c = MenuTestSupport.startedComposer(host);
		c.rows[0].input.setText("bob@example.com");
		c.subjectView.setText("Plan");
		c.bodyView.setText("Draft text");
		// Backing out of a composer with content stores it as a draft in the outbox and finishes
		// the activity.
		c.onBackPressed();
		assertTrue(c.isFinishing());

		AccountFolder outbox = app.getOutbox();
		MailMessage draft = (MailMessage) outbox.loadMailMessages(false).iterator().next();
		assertTrue(draft.isDraft());
		// refresh2 runs the outbox, and once it is idle the server still has nothing, which shows
		// the outbox skips drafts.
		outbox.refresh2();
		waitFor("outbox idle", () -> outbox.getCurrent() == null);
		assertEquals(0, mail.server.getReceivedMessages().length);

		// the outbox recounts half a second after a change
		waitFor("outbox row shown", () -> later() && list.folderStatusItem != null);
		assertSame(outbox, list.folderStatusItem.getFolder());
		MenuTestSupport.clickRow(list.getListView(), list.entries.indexOf(list.folderStatusItem));
		Intent opened = shadowOf(list.getActivity()).getNextStartedActivity();
		assertEquals(MessageListActivity.class.getName(), opened.getComponent().getClassName());
		MessageListFragment f = listOfOne(opened);
		// the row shows the colour of the draft's account
		View row = MenuTestSupport.clickRow(f.getListView(), 0);
		assertEquals(account.color, ((ColorDrawable) row.findViewById(R.id.color_bar).getBackground()).getColor());

		ComposeActivity again = MenuTestSupport.startedComposer(f.getActivity());
		assertEquals(draft.rowId, again.message.rowId);
		// The reopened draft shows its stored recipient as a chip, not as raw text.
		assertEquals("bob@example.com", again.rows[0].chips.get(0).container.address);
		assertEquals("Plan", again.subjectView.getText().toString());
		assertTrue(again.bodyView.getText().toString().contains("Draft text"));
		again.send();
		waitFor("delivered", () -> mail.server.getReceivedMessages().length == 1);
		assertEquals("Plan", mail.server.getReceivedMessages()[0].getSubject());
		// After delivery the outbox is empty, and after the next recount the list drops its status
		// row.
		waitFor("outbox row gone", () -> later() && list.folderStatusItem == null);
	}

	@Test
	public void mailtoLinkOpensTheComposerFilledIn() throws Exception {
		// The percent escapes are decoded, so the subject becomes "Lunch today" and the body
		// contains "At noon".
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:bob@example.com?subject=Lunch%20today&body=At%20noon"));
		NewMailActivity newMail = Robolectric.buildActivity(NewMailActivity.class, intent).setup().get();
		ComposeActivity c = MenuTestSupport.startedComposer(newMail);
		assertEquals(1, c.rows[0].chips.size());
		assertEquals("bob@example.com", c.rows[0].chips.get(0).container.address);
		assertEquals("Lunch today", c.subjectView.getText().toString());
		assertTrue(c.bodyView.getText().toString().contains("At noon"));
		assertEquals("joe@localhost", c.message.fromAddress.address);
		// NewMailActivity only hands the intent over to the composer and then finishes.
		assertTrue(newMail.isFinishing());
	}

	/** A send-to with HTML text and a mailto body: the body is the mailto's plain text. */
	@Test
	public void mailtoBodyReplacesSharedHtmlAsPlainText() throws Exception {
		// %0A decodes to a newline, and the body is expected to use it instead of either shared
		// extra.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@example.com?body=line%201%0Aline%202"))
				.putExtra(Intent.EXTRA_TEXT, "shared").putExtra(Intent.EXTRA_HTML_TEXT, "<b>shared</b>");
		ComposeActivity c = MenuTestSupport.startedComposer(Robolectric.buildActivity(NewMailActivity.class, intent).setup().get());
		assertTrue(c.bodyView.getText().toString().contains("line 1\nline 2"));
	}

	private static boolean later() {
		// Advances the main looper's clock by 500 ms and runs what falls due; it returns true so
		// it can lead an && condition in waitFor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return true;
	}

	/** The message list the intent opens, once it has loaded its one message. */
	private static MessageListFragment listOfOne(Intent intent) throws InterruptedException {
		// visible() lays out the list, so clickRow has row views to click.
		MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class, intent).setup().visible().get();
		MessageListFragment f = (MessageListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// A null syncer means the list has finished loading; the caller can then click row 0
		// safely.
		waitFor("one message listed", () -> f.syncer == null && f.entries.size() == 1);
		return f;
	}

	private Set<String> deliveredTo() throws Exception {
		Set<String> s = new HashSet<>();
		// A mailbox with any message counts that user as a recipient, whatever the headers say.
		for (String user : new String[]{"bob@example.com", "carol@example.com", "dave@example.com"})
			if (!mail.server.getManagers().getImapHostManager().getInbox(mail.server.getUserManager().getUserByEmail(user)).getMessages().isEmpty())
				s.add(user);
		return s;
	}

	private static Set<String> addresses(MimeMessage m, Message.RecipientType type) throws Exception {
		Set<String> s = new HashSet<>();
		// getRecipients is null when the header is absent, which gives an empty set here.
		if (m.getRecipients(type) != null)
			for (jakarta.mail.Address a : m.getRecipients(type))
				s.add(a.toString().replaceAll(".*<|>", ""));
		return s;
	}

	private static Set<String> set(String... items) {
		return new HashSet<>(Arrays.asList(items));
	}

	/** The text of every text/plain part. */
	private static String text(Part p) throws Exception {
		// Plain text returns its content, multiparts concatenate their children recursively, and
		// any other type adds an empty string.
		if (p.isMimeType("text/plain"))
			return p.getContent().toString();
		StringBuilder sb = new StringBuilder();
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++)
				sb.append(text(mp.getBodyPart(i)));
		}
		return sb.toString();
	}

	private static Part find(Part p, String fileName) throws Exception {
		// The search is depth first and returns the first part whose file name matches.
		if (fileName.equals(p.getFileName()))
			return p;
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart b = mp.getBodyPart(i);
				Part found = find(b, fileName);
				if (found != null)
					return found;
			}
		}
		// Only the top-level message throws, so nested misses return null and the search goes on
		// with the next sibling.
		if (p instanceof MimeMessage)
			throw new AssertionError("no part " + fileName);
		return null;
	}

	private static String read(InputStream in) {
		// The \A delimiter makes the whole stream a single token; an empty stream has no token and
		// gives "".
		try (Scanner s = new Scanner(in, "US-ASCII").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
}
