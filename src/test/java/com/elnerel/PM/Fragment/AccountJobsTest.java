package com.elnerel.PM.Fragment;

import static com.elnerel.PM.Fragment.MenuTestSupport.act;
import static com.elnerel.PM.Fragment.MenuTestSupport.find;
import static com.elnerel.PM.Fragment.MenuTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.GreenMailAccount;
import com.elnerel.PM.Preferences.PrefItem;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;
import com.elnerel.PM.TestProfiMailApp;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.actionbar.ActionItemBar;
import app.util.EmailAddress;

/**
 * The account jobs as the account list starts them: an account given by address and password is
 * detected from an autoconfig document served over HTTPS on loopback (the detectHost setting points
 * detection there), tested against GreenMail, saved and shown; a detection that hangs is stopped for
 * the plain defaults, which are tested, or cancelled, which leaves the editor; an address that is
 * none is refused; an identity is added; an account is deleted from its row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestProfiMailApp.class)
// The JDK's TLS for the loopback HTTPS server and the client both.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountJobsTest {
	/**
	 * The address is also the GreenMail login, and it goes with this password.
	 */
	private static final String EMAIL = "me@example.org", PASSWORD = "secret";
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	private GreenMail mail;
	private HttpsServer autoconfig;
	/**
	 * The HTTPS server's handler thread writes this and the test thread reads it, hence volatile.
	 */
	private volatile int autoconfigRequests;
	/**
	 * The JVM-wide HTTPS factory as it was before the test; stopServers restores it.
	 */
	private SSLSocketFactory defaultFactory;
	private ServerSocket silent;
	/**
	 * silent accepts one connection, which the test keeps in waiting and never answers, so that
	 * detection blocks on it.
	 */
	private Socket waiting;

	@Before
	public void startMailServer() {
		// dynamicPort gives each protocol a free port, so the tests read ports from mail and never
		// use fixed numbers.
		mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[]{ServerSetupTest.SMTP, ServerSetupTest.IMAP, ServerSetupTest.IMAPS}));
		mail.start();
		mail.setUser(EMAIL, EMAIL, PASSWORD);
		defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	}

	@After
	public void stopServers() throws IOException {
		if (app.accounts != null)
			for (Account a : app.accounts) a.cancelTasks();
		mail.stop();
		if (autoconfig != null) autoconfig.stop(0);
		if (waiting != null) waiting.close();
		if (silent != null) silent.close();
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
	}

	/** Serves config-v1.1.xml naming GreenMail's IMAP and SMTP ports, with a certificate the test trusts. */
	private void serveAutoconfig() throws Exception {
		char[] pw = "pw".toCharArray();
		KeyStore ks = MenuTestSupport.selfSigned("CN=127.0.0.1", new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
		// Adding the key entry's certificate as a trusted entry lets one keystore serve as both
		// key store and trust store.
		ks.setCertificateEntry("cert", ks.getCertificate("key"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(ks);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		// The same context presents the certificate on the server side and trusts it on the client
		// side.
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// An HttpsURLConnection made with the default factory now trusts this server.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		// The document names GreenMail's plain IMAP and SMTP ports. The username %EMAILADDRESS% is
		// filled in with the address, which the first test finds in the saved account.
		String doc = "<?xml version=\"1.0\"?><clientConfig version=\"1.1\"><emailProvider id=\"example.org\">"
				+ server("incomingServer", "imap", mail.getImap().getPort())
				+ server("outgoingServer", "smtp", mail.getSmtp().getPort())
				+ "</emailProvider></clientConfig>";
		// Port 0 lets the system pick a free port, and detectHost is then built from the bound
		// address.
		autoconfig = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		autoconfig.setHttpsConfigurator(new HttpsConfigurator(tls));
		autoconfig.createContext("/mail/config-v1.1.xml", ex -> {
			// Each request is counted, and the first test expects exactly one.
			autoconfigRequests++;
			byte[] body = doc.getBytes(StandardCharsets.UTF_8);
			// The length sent is the byte length of the UTF-8 body, not the length of the string.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		autoconfig.start();
		// detectHost sends detection to this server instead of the domain's own host.
		app.config.detectHost = "127.0.0.1:" + autoconfig.getAddress().getPort();
	}

	private static String server(String tag, String type, int port) {
		return "<" + tag + " type=\"" + type + "\"><hostname>127.0.0.1</hostname><port>" + port
				+ "</port><socketType>plain</socketType><username>%EMAILADDRESS%</username></" + tag + ">";
	}

	/** Runs the main looper, which background tasks post their results to, until the condition holds. */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Thirty seconds from now; a condition that is still false then fails the test, with its
		// name in the message.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Each pass sleeps 20 ms to let background threads work, then runs what they posted.
			idle();
		}
	}

	/** The button of the bar item with that title anywhere under root. */
	private static View itemView(View root, int titleRes) {
		// The search is depth-first: the root is checked before its children, and the first match
		// in child order wins.
		Object tag = root.getTag();
		if (tag instanceof ActionItemBar.BarItem && ((ActionItemBar.BarItem) tag).titleRes == titleRes)
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = itemView(((ViewGroup) root).getChildAt(i), titleRes);
				if (v != null) return v;
			}
		return null;
	}

	private static void layout(AlertDialog dlg) {
		View v = dlg.getWindow().getDecorView();
		v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		// Measures and lays out the dialog's window within 1000 by 1000. The tests run this before
		// each look at the OK button's enabled state.
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
	}

	/** The add-account dialog as the list's add button opens it. */
	private static AlertDialog openAddDialog(AccountListFragment.AccountListActivity a) {
		// performClick returns true only when the view has a click listener, so this also checks
		// that the button is wired.
		assertTrue(a.findViewById(R.id.add_account).performClick());
		idle();
		// The dialog lives in a DialogFragment tagged AddAccountDialog, which exists only after
		// idle has let the transaction run.
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("AddAccountDialog");
		assertNotNull(f);
		return (AlertDialog) f.getDialog();
	}

	/** The add dialog's OK with address and password; returns the editor's start that the list asks for. */
	private static ShadowActivity.IntentForResult addAccount(AccountListFragment.AccountListActivity list) {
		AlertDialog add = openAddDialog(list);
		((EditText) add.findViewById(R.id.email)).setText(EMAIL);
		((EditText) add.findViewById(R.id.password)).setText(PASSWORD);
		itemView(add.getWindow().getDecorView(), R.string.ok).performClick();
		idle();

		// The list asks for permissions on start; the editor is the next activity it starts.
		ShadowActivity.IntentForResult started;
		// Started activities are taken in start order; any without a component, or for another
		// class, are passed over.
		do started = shadowOf(list).getNextStartedActivityForResult();
		while (started.intent.getComponent() == null || !started.intent.getComponent().getClassName().equals(EditAccountFragment.EditAccountActivity.class.getName()));
		return started;
	}

	/** The new account's editor, its detection hanging on an autoconfig host that accepts and never answers. */
	private EditAccountFragment.EditAccountActivity editorDetectingSlowly() throws IOException {
		// A backlog of one on loopback. The socket accepts the editor's connection, but the test
		// never writes to it.
		silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// accept waits at most 30 seconds, so a connection that never comes fails the test instead
		// of hanging it.
		silent.setSoTimeout(30000);
		app.config.detectHost = "127.0.0.1:" + silent.getLocalPort();
		// The editor's intent comes from the list's add flow, so the editor starts as it does for
		// a new account.
		Intent it = addAccount(MenuTestSupport.startAccountList().get()).intent;
		EditAccountFragment.EditAccountActivity editor = Robolectric.buildActivity(EditAccountFragment.EditAccountActivity.class, it).setup().visible().get();
		// accept returns once detection has connected, which shows the dialog is waiting on this
		// host.
		waiting = silent.accept();
		return editor;
	}

	private static AlertDialog detectDialog(EditAccountFragment.EditAccountActivity editor) {
		// The detection progress runs in a DialogFragment tagged "Detect account".
		return (AlertDialog) ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("Detect account")).getDialog();
	}

	/** An IMAP account on GreenMail saved the way the editor saves one. */
	private Account savedAccount() {
		assertTrue(app.loadAccounts());
		Account a = new Account(app);
		a.name = "Work";
		a.email = EMAIL;
		a.incoming.protocol = "imap";
		a.outgoing.protocol = "smtp";
		a.incoming.host = a.outgoing.host = "127.0.0.1";
		a.incoming.port = mail.getImap().getPort();
		a.outgoing.port = mail.getSmtp().getPort();
		a.incoming.username = a.outgoing.username = EMAIL;
		// Both servers share host, user name and password; only the ports differ.
		a.incoming.password = a.outgoing.password = PASSWORD;
		// updateProtocolType runs after the protocols are set and before the account is saved.
		a.updateProtocolType();
		return GreenMailAccount.save(app, a);
	}

	private EditAccountFragment.EditAccountActivity openEditor(Account acc) {
		// accId carries the saved row id, so the editor opens this existing account.
		Intent it = new Intent(app, EditAccountFragment.EditAccountActivity.class).putExtra("accId", acc.rowId);
		EditAccountFragment.EditAccountActivity editor = Robolectric.buildActivity(EditAccountFragment.EditAccountActivity.class, it).setup().visible().get();
		idle();
		return editor;
	}

	private static EditAccountFragment editorOf(EditAccountFragment.EditAccountActivity editor) {
		return (EditAccountFragment) editor.getSupportFragmentManager().findFragmentById(R.id.edit_account_fragment);
	}

	private long rows(String table, String where) {
		// Counts rows in the settings database, which holds the accounts, hosts and folders
		// tables.
		return DatabaseUtils.queryNumEntries(app.getSettingsDatabase(), table, where);
	}

	@Test
	public void accountGivenByAddressIsDetectedTestedSavedAndShown() throws Exception {
		serveAutoconfig();
		AccountListFragment.AccountListActivity list = MenuTestSupport.startAccountList().get();
		ShadowActivity.IntentForResult started = addAccount(list);
		EditAccountFragment.EditAccountActivity editor = Robolectric.buildActivity(EditAccountFragment.EditAccountActivity.class, started.intent).setup().visible().get();
		EditAccountFragment f = (EditAccountFragment) editor.getSupportFragmentManager().findFragmentById(R.id.edit_account_fragment);
		String success = app.getString(R.string.success);
		// The form exists only after detection has filled the editor, so the null case is waited
		// past before both statuses must read success.
		waitFor("both servers tested", () -> f.incomingForm != null
				&& success.contentEquals(f.incomingForm.testStatus.getText())
				&& success.contentEquals(f.outgoingForm.testStatus.getText()));
		// Detection fetched the document once, and the port it named is the one the form shows.
		assertEquals(1, autoconfigRequests);
		assertEquals(String.valueOf(mail.getImap().getPort()), f.incomingForm.port.getText().toString());

		// Save is found by its bar title; clicking it finishes the editor with RESULT_OK.
		assertTrue(itemView(editor.getWindow().getDecorView(), R.string.save).performClick());
		idle();
		assertTrue(editor.isFinishing());
		ShadowActivity se = shadowOf(editor);
		assertEquals(Activity.RESULT_OK, se.getResultCode());
		// The editor's result is handed back to the list by hand, as the system would do, before
		// the row is looked for.
		shadowOf(list).receiveResult(started.intent, se.getResultCode(), se.getResultIntent());
		idle();

		// The result intent carries the new account's id under dbId.
		Account acc = app.findAccountById(se.getResultIntent().getLongExtra("dbId", 0));
		assertEquals(EMAIL, acc.email);
		assertEquals("imap", acc.incoming.protocol);
		assertEquals("127.0.0.1", acc.incoming.host);
		assertEquals(mail.getImap().getPort(), acc.incoming.port);
		assertEquals(EMAIL, acc.incoming.username);
		assertEquals(PASSWORD, acc.incoming.password);
		assertEquals("smtp", acc.outgoing.protocol);
		assertEquals(mail.getSmtp().getPort(), acc.outgoing.port);
		assertTrue(acc.isRoot());
		assertNotNull("row shown", list.accountListFragment.findEntry(acc));

		// A restart keeps it: an account without its inbox would be dropped on loading.
		acc.cancelTasks();
		app.resetCachedData();
		assertTrue(app.loadAccounts());
		assertEquals(EMAIL, app.findAccountById(acc.rowId).email);
	}

	@Test
	public void detectionStoppedForDefaultsLoadsAndTestsThem() throws Exception {
		EditAccountFragment.EditAccountActivity editor = editorDetectingSlowly();
		EditAccountFragment f = editorOf(editor);
		// The neutral button stops the hanging detection and loads the default settings.
		assertTrue(detectDialog(editor).getButton(DialogInterface.BUTTON_NEUTRAL).performClick());
		idle();
		// Plain POP3 on 110 and SMTP on 25 at the domain's host, which detectHost points here.
		assertEquals("POP3", f.incomingForm.serverType.getSelectedItem());
		assertEquals("127.0.0.1", f.incomingForm.serverName.getText().toString());
		assertEquals("110", f.incomingForm.port.getText().toString());
		assertEquals("SMTP", f.outgoingForm.serverType.getSelectedItem());
		assertEquals("25", f.outgoingForm.port.getText().toString());
		// Both tests run against ports 110 and 25 on loopback. Only that each ended with some
		// status text is checked, since the outcome depends on what listens there.
		waitFor("both tests ended", () -> f.incomingForm.testTask == null && f.outgoingForm.testTask == null);
		assertTrue(f.incomingForm.testStatus.length() > 0 && f.outgoingForm.testStatus.length() > 0);
		assertFalse(editor.isFinishing());
	}

	@Test
	public void cancelOfTheDetectionLeavesTheEditor() throws Exception {
		EditAccountFragment.EditAccountActivity editor = editorDetectingSlowly();
		// The negative button cancels detection, and the editor closes with it.
		assertTrue(detectDialog(editor).getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
		idle();
		assertTrue(editor.isFinishing());
	}

	@Test
	public void okIsRefusedUntilAnAddressIsGiven() {
		AccountListFragment.AccountListActivity list = MenuTestSupport.startAccountList().get();
		AlertDialog add = openAddDialog(list);
		((EditText) add.findViewById(R.id.password)).setText(PASSWORD);
		layout(add);
		// A password alone leaves OK disabled.
		assertFalse(itemView(add.getWindow().getDecorView(), R.string.ok).isEnabled());

		((EditText) add.findViewById(R.id.email)).setText("me@");
		layout(add);
		assertFalse(itemView(add.getWindow().getDecorView(), R.string.ok).isEnabled());

		((EditText) add.findViewById(R.id.email)).setText(EMAIL);
		layout(add);
		assertTrue(itemView(add.getWindow().getDecorView(), R.string.ok).isEnabled());
	}

	@Test
	public void testWithAWrongPasswordShowsTheServersRefusal() throws Exception {
		EditAccountFragment f = editorOf(openEditor(savedAccount()));
		String success = app.getString(R.string.success);
		f.incomingForm.password.setText("wrong");
		assertTrue(f.incomingForm.testButton.performClick());
		waitFor("test ended", () -> f.incomingForm.testTask == null);
		assertFalse(success.contentEquals(f.incomingForm.testStatus.getText()));
		// A wrong password makes the server refuse the login, and the status shows the refusal in
		// opaque red, ARGB 0xffff0000.
		assertEquals(0xffff0000, f.incomingForm.testStatus.getCurrentTextColor());

		// With the right password back, the same test succeeds.
		f.incomingForm.password.setText(PASSWORD);
		assertTrue(f.incomingForm.testButton.performClick());
		waitFor("test ended", () -> f.incomingForm.testTask == null);
		assertEquals(success, f.incomingForm.testStatus.getText().toString());
	}

	@Test
	public void unknownCertificateIsRefusedUntilAllAreAccepted() throws Exception {
		Account acc = savedAccount();
		acc.incoming.protocol = "imaps";
		acc.incoming.port = mail.getImaps().getPort();
		// The incoming side is moved to IMAPS on GreenMail's IMAPS port with certificate checking
		// on. The change is made in memory before the editor opens.
		acc.incoming.checkCertificate = true;
		EditAccountFragment f = editorOf(openEditor(acc));
		String success = app.getString(R.string.success);
		assertTrue(f.incomingForm.testButton.performClick());
		waitFor("test ended", () -> f.incomingForm.testTask == null);
		assertFalse(success.contentEquals(f.incomingForm.testStatus.getText()));

		// GreenMail's self-signed certificate passes once the form's box accepts all.
		f.incomingForm.ssl.setChecked(true);
		assertTrue(f.incomingForm.testButton.performClick());
		waitFor("test ended", () -> f.incomingForm.testTask == null);
		assertEquals(success, f.incomingForm.testStatus.getText().toString());
	}

	@Test
	public void passwordChangedInTheMainFieldIsStored() {
		Account acc = savedAccount();
		EditAccountFragment.EditAccountActivity editor = openEditor(acc);
		// passwordEdit is the editor's main password field. After saving, the reload shows that
		// the incoming password took its value.
		editorOf(editor).passwordEdit.setText("changed");
		assertTrue(itemView(editor.getWindow().getDecorView(), R.string.save).performClick());
		idle();

		app.resetCachedData();
		assertTrue(app.loadAccounts());
		assertEquals("changed", app.findAccountById(acc.rowId).incoming.password);
	}

	@Test
	public void settingChangedInTheAccountSettingsIsStored() {
		Account acc = savedAccount();
		// Auto-check on start is on for a new account; the click below turns it off.
		assertTrue(acc.isAutoCheckOnStart());
		EditAccountFragment.EditAccountActivity editor = openEditor(acc);
		assertTrue(editor.findViewById(R.id.group_settings).performClick());
		idle();
		// The account settings open as a fragment tagged dlg.
		EditAccountFragment.AccountSettingsFragment settings = (EditAccountFragment.AccountSettingsFragment) editor.getSupportFragmentManager().findFragmentByTag("dlg");
		int pos = -1;
		for (int i = 0; i < settings.entries.size(); i++)
			if (settings.entries.get(i) instanceof PrefItem && ((PrefItem) settings.entries.get(i)).getTitleResId() == R.string.autostart) pos = i;
		View row = settings.getAdapter().getView(pos, null, settings.getListView());
		// A view for that position is built from the adapter, so performItemClick gets a real row
		// as a tap would.
		settings.getListView().performItemClick(row, pos, pos);
		idle();
		assertTrue(itemView(editor.getWindow().getDecorView(), R.string.save).performClick());
		idle();

		app.resetCachedData();
		assertTrue(app.loadAccounts());
		assertFalse(app.findAccountById(acc.rowId).isAutoCheckOnStart());
	}

	@Test
	public void identityAddedInTheEditorIsSavedWithTheAccount() {
		Account acc = savedAccount();
		EditAccountFragment.EditAccountActivity editor = openEditor(acc);
		FragmentManager fm = editor.getSupportFragmentManager();
		EditAccountFragment f = editorOf(editor);

		// The identities button opens a list tagged identities, and its add item opens an identity
		// editor.
		assertTrue(f.identitiesButton.performClick());
		idle();
		assertNotNull(fm.findFragmentByTag("identities"));
		assertTrue(itemView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.add_item).performClick());
		idle();

		// The new identity's editor: the address row opens a text dialog, then Save closes it.
		AccountListFragment2.EditAccountDialog id = (AccountListFragment2.EditAccountDialog) fm.findFragmentByTag("PreferencesDialog");
		AlertDialog idDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		int row = 0;
		// Row 0 of the identity editor is the address row.
		id.getListView().performItemClick(id.getAdapter().getView(row, null, id.getListView()), row, row);
		idle();
		AlertDialog text = (AlertDialog) ((DialogFragment) fm.findFragmentByTag("dlg")).getDialog();
		// The text dialog's first EditText takes the address, and its positive button accepts it.
		find(text.getWindow().getDecorView(), EditText.class).setText("boss@example.org");
		text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(itemView(idDialog.getWindow().getDecorView(), R.string.save).performClick());
		idle();
		// Saving the identity adds it to the editor's list only; it reaches the database when the
		// account is saved below.
		assertEquals(1, f.identities.size());

		assertTrue(itemView(editor.getWindow().getDecorView(), R.string.save).performClick());
		idle();
		SQLiteDatabase db = app.getSettingsDatabase();
		// stringForQuery reads the first column of the first row.
		assertEquals("boss@example.org", DatabaseUtils.stringForQuery(db,
				"SELECT email FROM identities WHERE accountId=?", new String[]{String.valueOf(acc.rowId)}));
	}

	@Test
	public void accountDeletedFromItsRowLeavesListAndDatabases() throws Exception {
		Account acc = savedAccount();
		AccountListFragment list = MenuTestSupport.startAccountList().get().accountListFragment;
		// Before the deletion, the list shows the account as an Account.AccountItem row.
		assertTrue(list.findEntry(acc) instanceof Account.AccountItem);
		// A message left in the outbox from before a restart is known by its sender alone.
		MailMessage waiting = new MailMessage(app.getOutbox());
		waiting.fromAddress = new EmailAddress(EMAIL);
		// The message is tied to the account only through the EMAIL address in fromAddress.
		waiting.saveToDatabase();

		// A long press on the row opens its actions; delete is picked from them (on a phone's width, from the overflow).
		act(list, acc, R.string.delete_account);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming starts the deletion. The row goes only when that work has finished, so the
		// test polls for it.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("row removed", () -> list.findEntry(acc) == null);

		assertTrue(app.accounts.isEmpty());
		String where = "accountId=" + acc.rowId;
		assertEquals(0, rows("accounts", "_id=" + acc.rowId));
		assertEquals(0, rows("hosts", where));
		assertEquals(0, rows("folders", where));
		// The outbox message sent from this account's address is gone too.
		assertTrue(app.getOutbox().loadMailMessages(false).isEmpty());
	}
}
