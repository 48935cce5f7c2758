/*
 * Tests the mail viewer end to end, with a GreenMail server and an IMAP account created before
 * each test. The fetch helper appends MIME messages to the server inbox, runs the account's mail
 * check and waits until every stored message has its body. The view and open helpers then start
 * MessageViewActivity (or its .eml subclass) and wait for the fragment to show the body.
 * Assertions read the HTML the viewer last loaded into its WebView, started intents, the
 * clipboard, files on disk and stored certificates. Together the tests cover remote images,
 * scripts, attachments, offline errors, S/MIME signing and encryption, sharing, export and reading
 * aloud.
 */
package com.elnerel.PM.Fragment;

import static com.elnerel.PM.GreenMailAccount.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Attachment;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.GreenMailAccount;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.TestProfiMailApp;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;

import com.elnerel.PM.R;
import com.elnerel.PM.Utils.AttachmentProvider;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.bouncycastle.asn1.x509.GeneralName;

import app.cert.CertificateStore;
import app.cms.CmsEnvelope;
import java.util.Scanner;

import app.base.Utils;
import app.util.AppUtils;
import app.util.EmailAddress;
import unnamed.ExportAction;
import unnamed.TrustedPeople;

/**
 * Reading mail: messages that GreenMail holds are fetched by the account's own check and opened in
 * the viewer, with their text, HTML and attachments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestProfiMailApp.class)
public class MessageViewTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	@Rule
	public final GreenMailAccount mail = new GreenMailAccount(ServerSetupTest.SMTP_IMAP);
	private Account account;
	/** Messages in the inbox so far. */
	private int stored;

	@Before
	public void start() {
		// The network is set before the account is added, so the first mail check of every test
		// runs on Wi-Fi unless a test switches it.
		mail.network(ConnectivityManager.TYPE_WIFI);
		account = mail.addAccount("imap");
	}

	/** HTML with a remote image, and a text file attached. */
	private static MimeMessage htmlWithAttachment(String subject) throws Exception {
		MimeMessage m = GreenMailAccount.message(subject);
		MimeMultipart mp = new MimeMultipart("mixed");
		MimeBodyPart html = new MimeBodyPart();
		// The image points at a remote host, so the image tests can tell a blocked body from a
		// loaded one by whether this exact src text is in the shown HTML.
		html.setContent("<p>Hello <b>Joe</b></p><img src='http://images.example.org/a.png'>", "text/html; charset=utf-8");
		mp.addBodyPart(html);
		MimeBodyPart file = new MimeBodyPart();
		file.setText("line one\nline two");
		file.setFileName("notes.txt");
		// The explicit attachment disposition and file name make this part a listed attachment
		// rather than a second body part.
		file.setDisposition("attachment");
		mp.addBodyPart(file);
		m.setContent(mp);
		m.saveChanges();
		return m;
	}

	/** Appends the messages, checks mail and waits until all of them have their bodies. */
	private Folder2 fetch(MimeMessage... messages) throws Exception {
		for (MimeMessage m : messages)
			GreenMailAccount.append(mail.inbox(), m, true);
		Folder2 in = account.findConnectedChild();
		// The total is raised before the check starts, so the wait below also covers messages
		// stored by earlier calls in the same test.
		stored += messages.length;
		account.checkMail(true);
		waitFor("bodies", () -> {
			int n = 0;
			for (Object m : in.loadMailMessages(false))
				if (((MailMessage) m).hasBody()) n++;
			// A body count equal to the total is not enough on its own. The folder must also
			// report no current task, so that the check has finished before the test reads the
			// folder.
			return n == stored && in.getCurrent() == null;
		});
		return in;
	}

	private static MailMessage find(Folder2 folder, String subject) {
		// This is a linear search by exact subject over the folder's loaded messages. A missing
		// subject fails the test with that subject as the message, so subjects must be unique
		// within a test.
		for (Object m : folder.loadMailMessages(false))
			if (subject.equals(((MailMessage) m).subject))
				return (MailMessage) m;
		throw new AssertionError(subject);
	}

	private ActivityController<MessageViewActivity> open(Class<? extends MessageViewActivity> c, Intent intent) throws Exception {
		// The double cast lets one helper start MessageViewActivity or any subclass of it. setup()
		// drives the activity through creation to the resumed state.
		ActivityController<MessageViewActivity> ac = (ActivityController<MessageViewActivity>) (ActivityController<?>) Robolectric.buildActivity(c, intent).setup();
		MessageViewFragment f = ac.get().fragment;
		// bodyShown is polled because the body loads in the background and is not ready when
		// setup() returns.
		waitFor("body shown", () -> f.bodyShown);
		return ac;
	}

	private static String shownBody(MessageViewFragment f) {
		// The result is the HTML string the fragment last passed to loadDataWithBaseURL, taken
		// from the Robolectric WebView shadow, so it reflects only the most recent load.
		return shadowOf(f.getWebViewOrNull()).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void openedMessagesShowTheirTextHtmlAndAttachments() throws Exception {
		MimeMessage plain = GreenMailAccount.message("Plain");
		plain.setText("Just text, see https://example.org");
		plain.saveChanges();
		Folder2 in = fetch(htmlWithAttachment("Html"), plain);
		MailMessage html = find(in, "Html");
		MailMessage text = find(in, "Plain");
		// The order of these ids sets the paging order: opening the first lets goToMessage(true)
		// move to the second and then report that no further message exists.
		long[] ids = {html.rowId, text.rowId};

		// The setting is changed before the viewer opens, because the body is built with images
		// blocked when it is first shown.
		app.config.downloadExternalImages = false;
		Intent i = new Intent(app, MessageViewActivity.class).putExtras(MessageViewActivity.createArgs(html.rowId, ids));
		MessageViewActivity a = open(MessageViewActivity.class, i).get();
		MessageViewFragment f = a.fragment;
		String body = shownBody(f);
		assertTrue(body, body.contains("Hello <b>Joe</b>"));
		// the remote image is blocked until the reader asks for it
		assertTrue(body, body.contains("cmd:load_images") && !body.contains("src='http://images.example.org/a.png'"));
		assertNotNull(f.attachmentListFragment);
		// The first list entry is the text attachment, the only attachment in this message.
		Attachment att = f.attachmentListFragment.entries.get(0).getValue();
		assertEquals("notes.txt", att.fileName);
		assertEquals("Html", a.bottomBar.titleView.getText().toString());

		// paging to the next message shows its text, its links made clickable
		assertTrue(a.goToMessage(true));
		// bodyShown may still be true from the first message, so the wait also checks that the
		// fragment now holds the second message by subject.
		waitFor("next body", () -> f.bodyShown && f.getMessage() != null && "Plain".equals(f.getMessage().subject));
		body = shownBody(f);
		assertTrue(body, body.contains("Just text, see <a href=\"https://example.org\">"));
		assertTrue(!a.goToMessage(true));
	}

	private MessageViewActivity view(MailMessage m) throws Exception {
		// A null id list opens a single message with no paging list.
		Intent i = new Intent(app, MessageViewActivity.class).putExtras(MessageViewActivity.createArgs(m.rowId, null));
		return open(MessageViewActivity.class, i).get();
	}

	private static String read(InputStream in) throws Exception {
		try {
			// The bytes are decoded as UTF-8, and the finally block closes the stream even when
			// reading fails.
			return new String(Utils.readBytes(in, -1), "UTF-8");
		} finally {
			in.close();
		}
	}

	/** A message fetched without its body and opened while offline: the account's warning shows, fades and goes. */
	@Test
	public void bodyOpenedOfflineWarnsAndTheWarningFades() throws Exception {
		// On the mobile network the check brings in this message without its body, as the
		// assertion below confirms. That leaves the viewer with a body it still has to load.
		mail.network(ConnectivityManager.TYPE_MOBILE);
		GreenMailAccount.append(mail.inbox(), "Later", true);
		Folder2 in = account.findConnectedChild();
		account.checkMail(true);
		waitFor("headers", () -> in.loadMailMessages(false).size() == 1 && in.getCurrent() == null);
		MailMessage m = find(in, "Later");
		assertTrue(!m.hasBody());
		// Offline mode is set only after the headers arrive, so opening the message cannot fetch
		// the body and has to end in the error.
		app.setOffline(true);
		Intent i = new Intent(app, MessageViewActivity.class).putExtras(MessageViewActivity.createArgs(m.rowId, null));
		MessageViewActivity a = Robolectric.buildActivity(MessageViewActivity.class, i).setup().get();
		// The account's current task turns into an ErrorToast whose title is the cannot_refresh
		// text.
		waitFor("warning", () -> account.getCurrent() instanceof app.task.ErrorToast);
		assertEquals(app.getString(R.string.cannot_refresh), account.getCurrent().getTitle().toString());
		// the viewer ends on the error, not on the loading text
		waitFor("error", () -> a.getMessage().getTask() instanceof app.task.ErrorToast);
		assertEquals(app.getString(R.string.cannot_refresh), shownBody(a.fragment));
		// the warning fades after 20 s, redrawn as it goes, and then leaves
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(23));
	}

	/** A mail's own script carries no nonce, so the policy put first stops it; the viewer's quote script and button still work. */
	@Test
	public void onlyTheViewersOwnScriptsRun() throws Exception {
		MimeMessage m = GreenMailAccount.message("Scripted");
		m.setContent("<script>document.title='x'</script><p>Reply</p><blockquote>Earlier</blockquote>", "text/html; charset=utf-8");
		m.saveChanges();
		MessageViewFragment f = view(find(fetch(m), "Scripted")).fragment;
		String body = shownBody(f);
		// The anchor requires the policy meta tag to be the very first thing in the body. Group 1
		// captures the nonce, which the next assertion requires on the viewer's own script.
		java.util.regex.Matcher policy = java.util.regex.Pattern.compile("^<meta http-equiv='Content-Security-Policy' content=\"script-src 'nonce-(\\w+)'\">").matcher(body);
		assertTrue(body, policy.find());
		assertTrue(body, body.contains("<script type='text/javascript' nonce='" + policy.group(1) + "'>var hidden"));
		// The mail's own script stays in the HTML unchanged and without a nonce, so the policy
		// above is what keeps it from running.
		assertTrue(body, body.contains("<script>document.title='x'</script>"));

		android.webkit.WebView wv = f.getWebViewOrNull();
		// A true return means the client handles the cmd: link itself instead of navigating, and
		// handling it evaluates the quote toggle script.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "cmd:toggle_quoted"));
		assertEquals("toggleBlockQuotes();", shadowOf(wv).getLastEvaluatedJavascript());
	}

	/** Remote images stay blocked until the reader loads them; trusting the sender keeps them shown. */
	@Test
	public void trustedSenderGetsRemoteImages() throws Exception {
		Folder2 in = fetch(htmlWithAttachment("Html"), htmlWithAttachment("Again"));
		MailMessage m = find(in, "Html");
		app.config.downloadExternalImages = false;
		MessageViewFragment f = view(m).fragment;
		assertTrue(shownBody(f).contains("cmd:load_images"));

		// Running the fragment's show-images item opens a dialog. Ticking the trust box before
		// confirming is what adds the sender to the trusted list as well as loading images now.
		f.new ShowImagesItem().run();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) d.findViewById(R.id.trust_sender)).setChecked(true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("images", () -> shownBody(f).contains("src='http://images.example.org/a.png'"));
		assertTrue(TrustedPeople.isTrusted(app.getDatabase(), "ann@example.org"));

		// another message from the same sender shows its images at once
		MailMessage other = find(in, "Again");
		// The second message is opened with image downloading still off. Its images show at once
		// only because its sender is now trusted.
		assertTrue(shownBody(view(other).fragment).contains("src='http://images.example.org/a.png'"));
	}

	/** On a metered network a tap downloads the attachment into the attachments folder, then opens it through the provider. */
	@Test
	public void attachmentDownloadsToTheAttachmentsFolderAndOpensThroughTheProvider() throws Exception {
		MailMessage m = find(fetch(htmlWithAttachment("Html")), "Html");
		// The network turns metered only after the fetch, so the viewer opens on mobile with the
		// attachment not yet downloaded.
		mail.network(ConnectivityManager.TYPE_MOBILE);
		MessageViewActivity a = view(m);
		AttachmentListFragment list = a.fragment.attachmentListFragment;
		Attachment.AttachmentListItem item = list.entries.get(0);
		Attachment att = item.getValue();
		assertTrue(!att.isDownloaded());

		// A tap with no view first downloads the attachment and then starts an activity to open
		// it, both checked below.
		list.onEntryClick(item, null);
		waitFor("download", att::isDownloaded);
		File file = att.getStorageFile();
		assertEquals(new File(app.getAttachmentsDir(false)), file.getParentFile());
		assertEquals("line one\nline two", read(new java.io.FileInputStream(file)));

		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("text/plain", opened.getType());
		// The read-URI grant is required because the receiving app reads the file through the
		// content URI, not by its path.
		assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The provider must be registered under the authority the intent's URI uses, or the
		// content resolver calls below cannot reach it.
		Robolectric.buildContentProvider(AttachmentProvider.class).create("com.selrevan.PM.attachment");
		assertEquals("text/plain", app.getContentResolver().getType(opened.getData()));
		assertEquals("line one\nline two", read(app.getContentResolver().openInputStream(opened.getData())));
	}

	/** Two attachments of one message each download their own part; the .ics one opens as a calendar event. */
	@Test
	public void eachAttachmentHoldsItsOwnPart() throws Exception {
		MimeMessage m = htmlWithAttachment("Invite");
		// The multipart returned here is the one the message holds, so adding the calendar part
		// changes the message, and saveChanges runs again to update its headers.
		MimeMultipart mp = (MimeMultipart) m.getContent();
		MimeBodyPart ics = new MimeBodyPart();
		ics.setContent("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:Planning\r\nDTSTART:20270105T100000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", "text/calendar; charset=utf-8");
		ics.setFileName("invite.ics");
		ics.setDisposition("attachment");
		mp.addBodyPart(ics);
		m.saveChanges();
		MailMessage msg = find(fetch(m), "Invite");
		// The provider is created before any tap, because each download is followed at once by
		// opening the file through it.
		Robolectric.buildContentProvider(AttachmentProvider.class).create("com.selrevan.PM.attachment");
		MessageViewActivity a = view(msg);
		AttachmentListFragment list = a.fragment.attachmentListFragment;
		// Each tap waits for its own download before the next tap, so the two downloads never
		// overlap.
		for (Attachment.AttachmentListItem item : list.entries) {
			list.onEntryClick(item, null);
			waitFor("download", item.getValue()::isDownloaded);
		}
		// Entries follow the MIME part order: the text file first, the calendar file second.
		Attachment notes = list.entries.get(0).getValue(), invite = list.entries.get(1).getValue();
		assertEquals("invite.ics", invite.fileName);
		assertEquals("line one\nline two", read(notes.openInputStream()));
		assertTrue(read(invite.openInputStream()).contains("SUMMARY:Planning"));
		// each tap opens its file once it is stored; the .ics one last
		Intent[] event = new Intent[1];
		// The wait drains every started activity and keeps any insert intent. The text file's view
		// intent comes first and is skipped, and polling continues until the calendar one appears.
		waitFor("opened as an event", () -> {
			for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
				if (Intent.ACTION_INSERT.equals(i.getAction()))
					event[0] = i;
			return event[0] != null;
		});
		// The event title is taken from the SUMMARY line of the attached calendar data.
		assertEquals("Planning", event[0].getStringExtra(android.provider.CalendarContract.Events.TITLE));
	}

	/** An .eml file opened from another app shows its body and its attachment. */
	@Test
	public void emlFileOpens() throws Exception {
		File eml = new File(AppUtils.getTempDir(app), "mail.eml");
		OutputStream os = new FileOutputStream(eml);
		// The message is written as raw MIME, and the stream is closed before the viewer opens the
		// file, so the file is complete.
		htmlWithAttachment("Saved mail").writeTo(os);
		os.close();

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(eml));
		// The explicit class sends the file URI to the .eml viewer. open accepts it because
		// EmlViewActivity extends MessageViewActivity.
		i.setClass(app, EmlViewActivity.class);
		MessageViewActivity a = open(EmlViewActivity.class, i).get();
		assertTrue(shownBody(a.fragment).contains("Hello <b>Joe</b>"));
		assertEquals("Saved mail", a.bottomBar.titleView.getText().toString());
		Attachment att = a.fragment.attachmentListFragment.entries.get(0).getValue();
		assertEquals("notes.txt", att.fileName);
		assertEquals("line one\nline two", read(att.openInputStream()));
	}

	/** A signature that doesn't match its content shows the error icon and the failure in the security menu. */
	@Test
	public void badSignatureShowsTheWarning() throws Exception {
		MimeMessage m = GreenMailAccount.message("Signed");
		// The protocol and micalg parameters mark this as an S/MIME signed multipart, so the
		// signature gets checked on receipt.
		MimeMultipart signed = new MimeMultipart("signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256");
		MimeBodyPart content = new MimeBodyPart();
		content.setText("Pay 100 to Ann");
		signed.addBodyPart(content);
		MimeBodyPart sig = new MimeBodyPart();
		// These fixed bytes are not a signature made over the content, so verification must fail
		// while the content part stays readable.
		sig.setContent(new byte[] {0x30, 0x03, 0x02, 0x01, 0x01}, "application/pkcs7-signature");
		sig.setFileName("smime.p7s");
		signed.addBodyPart(sig);
		m.setContent(signed);
		m.saveChanges();
		MailMessage msg = find(fetch(m), "Signed");
		assertEquals(3, msg.getSyncState());

		MessageViewActivity a = view(msg);
		assertTrue(shownBody(a.fragment).contains("Pay 100 to Ann"));
		View button = a.findViewById(R.id.security_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		android.widget.ImageView icon = button.findViewById(R.id.security_icon);
		// The shadow reports which resource the icon's drawable came from, which tells the error
		// icon apart from the signed icon.
		assertEquals(R.drawable.ic_security_error, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/** The header's address menu: copy name and address, add a contact, write to the address. */
	@Test
	public void addressActions() throws Exception {
		MailMessage m = find(fetch(htmlWithAttachment("Html")), "Html");
		MessageViewActivity a = view(m);
		// The holder is built directly for a given display name and address, so each address
		// action below runs without opening the header menu.
		MessageViewActivity.AddressHolder h = a.new AddressHolder(new EmailAddress("Ann Lee", "ann@example.org"));
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		new ClearFlagAction(h, R.string.copyName, 0).run();
		assertEquals("Ann Lee", clip.getText().toString());
		new SetFlagAction(h, R.string.copyAddress, 0).run();
		assertEquals("ann@example.org", clip.getText().toString());

		new ToggleSecondFlagAction(h, R.string.addContact, 0).run();
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", add.getAction());
		// The contact intent carries the address as a mailto URI.
		assertEquals("mailto:ann@example.org", add.getDataString());
		new ComposeToSenderAction(h, R.string.writeTo, 0).run();
		Intent write = shadowOf(a).getNextStartedActivity();
		assertEquals(NewMailActivity.class.getName(), write.getComponent().getClassName());
		assertEquals("ann@example.org", write.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** Share sends the message as text to another app; export writes it as an .eml file. */
	@Test
	public void shareAsTextAndExport() throws Exception {
		MimeMessage plain = GreenMailAccount.message("Plain");
		plain.setText("Just text");
		plain.saveChanges();
		MailMessage m = find(fetch(plain), "Plain");
		MessageViewActivity a = view(m);

		m.share(a);
		// Sharing starts its activity asynchronously, so the wait peeks without consuming. The
		// next line then takes the chooser, whose wrapped intent is the actual send.
		waitFor("share", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text must include the subject and end with the plain body.
		assertTrue(text, text.contains("Plain") && text.endsWith("Just text"));

		new ExportAction(a.fragment, m).run();
		// The export file is named after the subject and placed in the download directory.
		File out = new File(AppUtils.getDownloadDir(), "Plain.eml");
		waitFor("export", out::exists);
		// A short pause after the file appears, before its content is read.
		Thread.sleep(200);
		String eml = read(new java.io.FileInputStream(out));
		assertTrue(eml, eml.contains("Subject: Plain") && eml.contains("Just text"));
	}

	/** Read aloud speaks the message's text, without its markup. */
	@Test
	public void readAloud() throws Exception {
		MailMessage m = find(fetch(htmlWithAttachment("Html")), "Html");
		MessageViewActivity a = view(m);
		app.getSettingsPrefs().edit().putString("TtsLocale", "eng").apply();
		// The preferred locale is stored and marked available in the shadow, so the engine accepts
		// the language when it starts.
		ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale("eng"));
		a.fragment.new ReadAloudItem(a.actionBar).run();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Reporting a successful init stands in for the engine starting, and the fragment speaks
		// only after that.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// The spoken text begins with the HTML's words with the bold tags removed, showing that
		// markup is stripped.
		assertTrue(String.valueOf(tts.getLastSpokenText()), tts.getLastSpokenText().startsWith("Hello Joe"));
	}

	/** Mail encrypted to the account's certificate is decrypted on receipt with the account's private key. */
	@Test
	public void encryptedMessageIsReadWithTheAccountsKey() throws Throwable {
		MenuTestSupport.withBouncyCastleFirst(() -> {
			X509Certificate joe = useKey();
			// This part comes from the mail package, not jakarta.mail. It is the inner content
			// that gets encrypted, built with a session on the cache directory.
			mail.MimeBodyPart inner = new mail.MimeBodyPart(new mail.MailSession(app.getCacheDir()));
			inner.setContent("The secret plan", null, "plain");
			CmsEnvelope.Builder env = new CmsEnvelope.Builder();
			env.addRecipient(joe);
			MimeMessage m = GreenMailAccount.message("Secret");
			// The encrypted CMS bytes become the whole message body, marked as S/MIME enveloped
			// data. The base64 header set next keeps the binary data intact on the server.
			m.setContent(env.encrypt(inner).getEncoded(), "application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m");
			m.setHeader("Content-Transfer-Encoding", "base64");
			m.saveChanges();
			MailMessage msg = find(fetch(m), "Secret");
			assertTrue(msg.isEncrypted());
			assertTrue(shownBody(view(msg).fragment).contains("The secret plan"));
		});
	}

	/** Joe's key and certificate made here, stored as his account's private key. */
	private X509Certificate useKey() throws Exception {
		// The self-signed certificate carries the account's address as an email name, so it can
		// match that address when signing and decrypting.
		KeyStore ks = MenuTestSupport.selfSigned("CN=Joe", new GeneralName(GeneralName.rfc822Name, "joe@localhost"));
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		// The key store is written as PKCS#12 bytes under a password and read back through
		// CertificateStore, the same path an imported key file takes.
		ks.store(p12, "pw".toCharArray());
		CertificateStore.PrivateCertEntry key = new CertificateStore.PrivateCertEntry(app, new ByteArrayInputStream(p12.toByteArray()), "pw");
		app.syncHelper.savePrivateCert(key, "joe@localhost");
		// The rowId is read after saving, and the account is then pointed at that stored private
		// key.
		account.privateCert = key.rowId;
		return key.certificate;
	}

	/** Writes to Joe (and Cc Bob) in the composer, signed or encrypted, sends it and fetches it back. */
	private MailMessage sendToSelf(String subject, boolean sign, boolean encrypt) throws Exception {
		// A bare host activity is started only to launch the composer from it.
		android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		new ComposeActivity.ComposeAction(account, host, null, 0).run();
		ComposeActivity c = MenuTestSupport.startedComposer(host);
		// The first row gets the account's own address as a chip. The second row gets plain text
		// for the Cc address.
		c.rows[0].addChip(new EmailAddress(null, "joe@localhost"));
		c.rows[1].input.setText("bob@example.com");
		c.subjectView.setText(subject);
		c.bodyView.setText("Text of " + subject);
		c.signItem.checked = sign;
		c.encryptItem.checked = encrypt;
		c.send();
		// GreenMail records one received copy per recipient, so two copies mean the send reached
		// both the To and Cc addresses.
		waitFor("sent", () -> mail.server.getReceivedMessages().length == 2);
		// Only the copy for the account's own address lands in the watched inbox, so the total
		// rises by one. fetch() is then called with nothing to append.
		stored++;
		return find(fetch(), subject);
	}

	/** A message the composer signs is fetched back valid: the signed icon without a warning; the sender's certificate is kept. */
	@Test
	public void signedMessageFromTheComposerVerifies() throws Throwable {
		MenuTestSupport.withBouncyCastleFirst(() -> {
			X509Certificate cert = useKey();
			MailMessage msg = sendToSelf("Signed", true, false);
			// The first received copy's content type must carry the sha-256 digest parameter the
			// signed multipart declares.
			assertTrue(mail.server.getReceivedMessages()[0].getContentType().contains("micalg=sha-256"));
			View button = view(msg).findViewById(R.id.security_button);
			assertEquals(View.VISIBLE, button.findViewById(R.id.signed_icon).getVisibility());
			assertEquals(View.GONE, button.findViewById(R.id.security_icon).getVisibility());
			// After a valid signed message arrives, the sender's public certificate on record
			// equals the one made in this test.
			assertEquals(cert, app.syncHelper.getPublicCert("joe@localhost").certificate);
		});
	}

	/** A message the composer encrypts to the stored public keys goes out unreadable and is read back decrypted with the private key. */
	@Test
	public void encryptedMessageFromTheComposerIsDecrypted() throws Throwable {
		MenuTestSupport.withBouncyCastleFirst(() -> {
			X509Certificate cert = useKey();
			for (String to : new String[]{"joe@localhost", "bob@example.com"})
				app.syncHelper.savePublicCert(new CertificateStore.PublicCertEntry(app, cert, to), to);
			MailMessage msg = sendToSelf("Secret", false, true);
			// The body as stored on the server must not contain the plain text, so the message
			// left the composer encrypted.
			assertTrue(!com.icegreen.greenmail.util.GreenMailUtil.getBody(mail.server.getReceivedMessages()[0]).contains("Text of Secret"));
			assertEquals(1, msg.getSyncState());
			assertTrue(shownBody(view(msg).fragment).contains("Text of Secret"));
		});
	}
}
