package com.elnerel.PM.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.task.FolderCreateTask;
import app.task.FolderDeleteTask;
import app.task.FolderMoveTask;
import app.task.FolderOpenTask;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.ProfiMailApp;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The folder menu's commands on an IMAP account: each one changes the folder on GreenMail and in
 * the local tree, through the tasks the menu items start.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderManagementTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	private GreenMail server;
	private GreenMailUser user;
	private Account account;
	/** The tree the menu's rows belong to. */
	private final FolderTreeFragment tree = new FolderTreeFragment() {
	};

	@Before
	public void start() throws Exception {
		server = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		server.start();
		user = server.setUser("joe@localhost", "joe", "secret");
		host().createMailbox(user, "Work");
		host().subscribe(user, "Work");
		app.loadAccounts();
		Account a = new Account(app);
		a.name = "imap";
		a.email = "joe@localhost";
		a.incoming.protocol = "imap";
		a.incoming.host = "127.0.0.1";
		a.incoming.port = server.getImap().getPort();
		a.incoming.username = "joe";
		a.incoming.password = a.outgoing.password = "secret";
		a.outgoing.protocol = "smtp";
		a.outgoing.host = "127.0.0.1";
		a.outgoing.port = server.getSmtp().getPort();
		a.saveAccount(0);
		a.createInboxFolder().saveToDb(a.rowId);
		app.resetCachedData();
		assertTrue(app.loadAccounts());
		account = app.findAccountById(a.rowId);
		account.checkMail(true);
		waitFor("folders", () -> account.findChild("Work") != null && account.findChild("Work").rowId != 0);
	}

	@After
	public void stop() {
		if (account != null)
			account.cancelTasks();
		server.stop();
	}

	private ImapHostManager host() {
		return server.getManagers().getImapHostManager();
	}

	private MailFolder onServer(String name) {
		try {
			return host().getFolder(user, name);
		} catch (Exception e) {
			return null;
		}
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out: " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void createRenameMoveAndDeleteReachTheServer() throws Exception {
		// create, from the account's menu
		new FolderCreateTask(app, account.new AccountItem(tree), "Projects", !account.isRoot());
		waitFor("created", () -> onServer("Projects") != null);
		Folder2 projects = account.findChild("Projects");
		assertNotNull(projects);
		waitFor("stored", () -> projects.getCurrent() == null);
		assertTrue(projects.rowId != 0);

		// rename, from the folder's menu
		Folder2 work = account.findChild("Work");
		work.refresh();
		work.add(new FolderDeleteTask(work, "Office"));
		waitFor("renamed", () -> onServer("Office") != null && onServer("Work") == null);
		assertEquals("Office", work.getName());

		// move into another folder
		Folder2.FolderItem item = projects.new FolderItem(tree);
		projects.refresh();
		projects.add(new FolderMoveTask(app, item, work));
		waitFor("moved", () -> onServer("Projects") == null && onServer("Office.Projects") != null);
		assertEquals(work, projects.parent);

		// delete
		item = projects.new FolderItem(tree);
		projects.refresh();
		FolderOpenTask delete = new FolderOpenTask(app, item, projects.isNonSynced());
		projects.add(delete);
		projects.account.enqueue(delete);
		waitFor("deleted", () -> onServer("Office.Projects") == null);
		assertNull(work.findChild("Projects"));
	}
}
