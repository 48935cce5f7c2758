package com.elnerel.PM;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.Fragment.AccountListFragment;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The program's start, with Robolectric as the Android host: the application class, then the
 * launcher activity of the manifest. It prints the texts on the screen and saves a screenshot to
 * target/start-empty.png, target/start.png and target/start-open.png. GreenMail serves IMAP, POP3 and SMTP on loopback for user@localhost
 * (password "secret") with two messages, "Welcome" and "Project plan", and a folder "Projects". With -Dstart.keep=true the
 * host keeps running, with GreenMail, until it is stopped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStartTest {
	private GreenMail mail;

	@Before
	public void startMailServer() throws Exception {
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		mail.start();
		GreenMailUser user = mail.setUser("user@localhost", "user@localhost", "secret");
		user.deliver(GreenMailUtil.createTextEmail("user@localhost", "team@localhost", "Welcome",
				"Welcome to the mailbox.", mail.getSmtp().getServerSetup()));
		user.deliver(GreenMailUtil.createTextEmail("user@localhost", "boss@localhost", "Project plan",
				"The plan is attached.", mail.getSmtp().getServerSetup()));
		mail.getManagers().getImapHostManager().createMailbox(user, "Projects");
	}

	@After
	public void stopMailServer() {
		mail.stop();
	}

	@Test
	public void emptyInstallShowsTheAccountList() {
		List<String> texts = show(start(), "empty install", "target/start-empty.png");
		assertTrue(texts.toString(), texts.contains(RuntimeEnvironment.getApplication().getString(R.string.add_account)));
	}

	@Test
	public void savedAccountIsShownWithTheUnifiedInbox() throws Exception {
		ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
		assertTrue(app.loadAccounts());
		Account a = new Account(app);
		a.name = "GreenMail";
		a.yourName = "User";
		a.email = "user@localhost";
		a.incoming.protocol = "imap";
		a.incoming.host = "127.0.0.1";
		a.incoming.port = mail.getImap().getPort();
		a.incoming.username = "user@localhost";
		a.incoming.password = a.outgoing.password = "secret";
		a.outgoing.protocol = "smtp";
		a.outgoing.host = "127.0.0.1";
		a.outgoing.port = mail.getSmtp().getPort();
		a.saveAccount(0);
		Folder2 inbox = a.createInboxFolder();
		inbox.saveToDb(a.rowId);
		app.resetCachedData();

		View root = start();
		List<String> texts = show(root, "saved account", "target/start.png");
		assertTrue(texts.toString(), texts.contains("GreenMail"));
		assertTrue(texts.toString(), texts.contains(app.getString(R.string.all_accounts)));
		// the row's toggle connects and lists the server's folders; its expander then shows them
		row(root).findViewById(R.id.list_item_toggle).performClick();
		for (int i = 0; i < 100 && findText(root, "Projects") == null; i++) {
			Thread.sleep(200);
			ShadowLooper.idleMainLooper();
			CheckBox expander = row(root).findViewById(R.id.list_item_checkbox);
			if (expander.getVisibility() == View.VISIBLE && !expander.isChecked()) expander.performClick();
		}
		texts = show(root, "account opened", "target/start-open.png");
		assertTrue(texts.toString(), texts.contains("Projects"));
		if (Boolean.getBoolean("start.keep")) {
			System.out.println("GreenMail: IMAP " + mail.getImap().getPort() + ", POP3 " + mail.getPop3().getPort()
					+ ", SMTP " + mail.getSmtp().getPort() + " on 127.0.0.1; stop with Ctrl-C");
			// the clock moves on with the time slept, as on a device (the app's timers and toast
			// throttle read it)
			while (true) {
				ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
				Thread.sleep(200);
			}
		}
	}

	/** Starts the launcher activity as Android would. */
	private static View start() {
		ActivityController<AccountListFragment.AccountListActivity> c =
				Robolectric.buildActivity(AccountListFragment.AccountListActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return c.get().getWindow().getDecorView();
	}

	/** Prints what the screen shows and saves its screenshot. */
	private static List<String> show(View root, String title, String file) {
		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		System.out.println("== " + title + ": " + texts);
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(new File(file))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return texts;
	}

	/** The account's row in the list. */
	private static View row(View root) {
		View v = findText(root, "GreenMail");
		while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
		return v;
	}

	private static View findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	private static void collectTexts(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), texts);
	}
}
