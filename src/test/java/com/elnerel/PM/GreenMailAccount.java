package com.elnerel.PM;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elnerel.PM.CoreObjects.Account;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Date;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Joe's mailbox on a GreenMail server at the loopback address, started before each test and stopped
 * after it, and the application's account that points at it: the setup the mail tests share.
 */
public final class GreenMailAccount extends ExternalResource {
	public final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	public final GreenMail server;
	public GreenMailUser user;
	/** The account saved last; its tasks end with the test. */
	public Account account;

	public GreenMailAccount(ServerSetup... protocols) {
		server = new GreenMail(ServerSetup.dynamicPort(protocols));
	}

	@Override
	protected void before() {
		server.start();
		user = server.setUser("joe@localhost", "joe", "secret");
		app.loadAccounts();
	}

	@Override
	protected void after() {
		app.config.offline = false;
		if (account != null)
			account.cancelTasks();
		server.stop();
	}

	/** Joe's account, not saved yet: incoming over "imap" or "pop3", outgoing over SMTP. */
	public Account newAccount(String protocol) {
		app.checkNetworkChanged();
		Account a = new Account(app);
		a.name = protocol;
		a.email = "joe@localhost";
		a.incoming.protocol = protocol;
		a.incoming.host = a.outgoing.host = "127.0.0.1";
		a.incoming.port = "imap".equals(protocol) ? server.getImap().getPort() : server.getPop3().getPort();
		a.incoming.username = a.outgoing.username = "joe";
		a.incoming.password = a.outgoing.password = "secret";
		a.outgoing.protocol = "smtp";
		a.outgoing.port = server.getSmtp().getPort();
		return a;
	}

	public Account save(Account a) {
		return account = save(app, a);
	}

	/** Saves the account with its inbox and loads the accounts again; returns the loaded account. */
	public static Account save(ProfiMailApp app, Account a) {
		a.saveAccount(0);
		a.createInboxFolder().saveToDb(a.rowId);
		app.resetCachedData();
		assertTrue(app.loadAccounts());
		return app.findAccountById(a.rowId);
	}

	/** An IMAP account of that name on no server, saved with its inbox; returns it loaded again. */
	public static Account saveLocal(ProfiMailApp app, String name) {
		app.loadAccounts();
		Account a = new Account(app);
		a.name = name;
		a.incoming.protocol = "imap";
		a.outgoing.protocol = "smtp";
		a.incoming.password = a.outgoing.password = "";
		return save(app, a);
	}

	public Account addAccount(String protocol) {
		return save(newAccount(protocol));
	}

	/** The active network: on Wi-Fi the account may download bodies; on mobile only headers. */
	public void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
		app.checkNetworkChanged();
	}

	public ImapHostManager host() {
		return server.getManagers().getImapHostManager();
	}

	public MailFolder inbox() throws FolderException {
		return host().getInbox(user);
	}

	/** A message from Ann to Joe. */
	public static MimeMessage message(String subject) throws MessagingException {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom("Ann <ann@example.org>");
		m.setRecipients(Message.RecipientType.TO, "joe@localhost");
		m.setSubject(subject);
		return m;
	}

	/** Puts a message from Ann with the text "Text of" its subject into the folder. */
	public static void append(MailFolder folder, String subject, boolean seen) throws Exception {
		MimeMessage m = message(subject);
		m.setText("Text of " + subject);
		m.saveChanges();
		append(folder, m, seen);
	}

	public static void append(MailFolder folder, MimeMessage m, boolean seen) throws Exception {
		folder.appendMessage(m, seen ? new Flags(Flags.Flag.SEEN) : new Flags(), new Date());
	}

	/** Runs the main looper until done holds, for at most 20 s. */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out: " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
