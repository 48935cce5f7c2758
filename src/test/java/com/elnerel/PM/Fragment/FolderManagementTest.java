/*
 * Runs folder commands against a GreenMail IMAP account. The setup creates and subscribes a Work
 * folder on the server, adds the account and waits until Work is stored locally. Each test then
 * either builds or queues a folder task, or runs a menu command found by its title through
 * command. It then polls with waitFor until the server, read through onServer, and the local
 * Folder2 tree agree on the result. Saved folder preferences are checked by querying the settings
 * database directly.
 */
package com.elnerel.PM.Fragment;

import static com.elnerel.PM.GreenMailAccount.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.os.Looper;

import app.actionbar.ActionItemBar;
import app.cert.ListItem;

import app.task.FolderCreateTask;
import app.task.FolderDeleteTask;
import app.task.FolderMoveTask;
import app.task.FolderOpenTask;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.GreenMailAccount;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The folder menu's commands on an IMAP account: each one changes the folder on GreenMail and in
 * the local tree, through the tasks the menu items start.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderManagementTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	@Rule
	public final GreenMailAccount mail = new GreenMailAccount(ServerSetupTest.SMTP_POP3_IMAP);
	private Account account;
	/** The tree the menu's rows belong to. */
	private final FolderTreeFragment tree = new FolderTreeFragment() {
	};

	/**
	 * Work is created and subscribed on the server before the account is added and checked. The
	 * wait also needs a nonzero rowId, which is the _id that the folders table is queried by
	 * later.
	 */
	@Before
	public void start() throws Exception {
		mail.host().createMailbox(mail.user, "Work");
		mail.host().subscribe(mail.user, "Work");
		account = mail.addAccount("imap");
		account.checkMail(true);
		waitFor("folders", () -> account.findChild("Work") != null && account.findChild("Work").rowId != 0);
	}

	/**
	 * Any exception from the lookup comes back as null, so waitFor conditions can poll for a
	 * folder that does not exist yet or no longer exists.
	 */
	private MailFolder onServer(String name) {
		try {
			return mail.host().getFolder(mail.user, name);
		} catch (Exception e) {
			return null;
		}
	}

	/** Runs a command of the folder's menu, which a long press on its row shows, given by its title. */
	private static void command(Folder2 folder, FolderTreeFragment list, Object title) {
		// The title is either a string resource id, compared with titleRes, or literal text,
		// compared with title; an Integer never equals a text, so only one of the two comparisons
		// can match. The first matching item is run as a Runnable. The main looper is then drained
		// so that posted work finishes before the test goes on; no match fails the test.
		for (ActionItemBar.BarItem i : folder.new FolderItem(list).getFragmentInfo(list))
			if (title.equals(i.titleRes) || title.equals(i.title)) {
				((Runnable) i).run();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		fail("no command " + title);
	}

	@Test
	public void createRenameMoveAndDeleteReachTheServer() throws Exception {
		// create, from the account's menu
		Account.AccountItem row = account.new AccountItem(tree);
		// Building the task is enough to start it: the spinner flag of the account's row is
		// already on at the next line.
		new FolderCreateTask(app, row, "Projects", !account.isRoot());
		assertTrue(row.loading);
		waitFor("created", () -> onServer("Projects") != null);
		Folder2 projects = account.findChild("Projects");
		assertNotNull(projects);
		// A null current task on the new folder means its creation work has finished; only then is
		// its rowId checked.
		waitFor("stored", () -> projects.getCurrent() == null);
		assertTrue(projects.rowId != 0);
		waitFor("spinner off", () -> !row.loading);

		// rename, from the folder's menu
		Folder2 work = account.findChild("Work");
		work.refresh();
		// The task given the new name renames Work to Office, and the wait needs the server and
		// the local name to agree.
		work.add(new FolderDeleteTask(work, "Office"));
		waitFor("renamed", () -> onServer("Office") != null && onServer("Work") == null && "Office".equals(work.getName()));
		assertEquals("Office", work.getName());

		// move into another folder
		Folder2.FolderItem item = projects.new FolderItem(tree);
		projects.refresh();
		projects.add(new FolderMoveTask(app, item, work));
		// On the server the moved folder is named under its new parent with a dot, so Projects
		// becomes Office.Projects. Locally its parent becomes the very Folder2 instance held in
		// work.
		waitFor("moved", () -> onServer("Projects") == null && onServer("Office.Projects") != null && projects.parent == work);
		assertEquals(work, projects.parent);

		// delete
		item = projects.new FolderItem(tree);
		projects.refresh();
		// The task is both added to the folder and enqueued on its account. The wait needs the
		// folder gone from the server and from Office's children.
		FolderOpenTask delete = new FolderOpenTask(app, item, projects.isNonSynced());
		projects.add(delete);
		projects.account.enqueue(delete);
		waitFor("deleted", () -> onServer("Office.Projects") == null && work.findChild("Projects") == null);
		assertNull(work.findChild("Projects"));
	}

	@Test
	public void folderPreferencesAreSaved() throws Exception {
		FolderTreeFragment list = MenuTestSupport.startAccountList().get().accountListFragment;
		Folder2 work = account.findChild("Work");
		// The properties command shows a fragment tagged PreferencesDialog in the list's parent
		// fragment manager. Its entries are searched for the row whose title is the sync limit
		// title.
		command(work, list, R.string.folder_properties);
		Folder2.FolderPrefsFragment prefs = (Folder2.FolderPrefsFragment) list.getParentFragmentManager().findFragmentByTag("PreferencesDialog");
		assertNotNull(prefs);
		ListItem limit = null;
		for (ListItem i : prefs.entries)
			if (app.getString(R.string.sync_limit_title).equals(i.getTitle().toString()))
				limit = i;
		assertNotNull(limit);
		// the row's tap opens the choices; the last one is 100 messages
		limit.onAttached(null);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
		// The saved limit is read straight from the folders row whose _id is the folder's rowId.
		// The in-memory field is checked after that.
		waitFor("saved", () -> DatabaseUtils.longForQuery(app.getSettingsDatabase(), "SELECT maxMessagesToSync FROM folders WHERE _id=?",
				new String[] {String.valueOf(work.rowId)}) == 100);
		assertEquals(100, work.maxMessagesToSync);
	}

	@Test
	public void removeMessagesEmptiesTheFolderHere() throws Exception {
		// The appended message gives the local folder exactly one message after Refresh, so the
		// local removal and the server's copy can both be counted.
		GreenMailAccount.append(onServer("Work"), "Budget", false);
		Folder2 work = account.findChild("Work");
		command(work, tree, R.string.refresh);
		waitFor("synced", () -> work.loadMessages().size() == 1);

		// a command of debug builds: the folder's local copy goes, the server keeps its mail
		app.config.debug = true;
		// This command is matched by its text rather than a string id, and it is run only after
		// config.debug is set. Afterwards the local unread count is zero while the server still
		// counts one message.
		command(work, tree, "Remove messages");
		waitFor("emptied", () -> work.loadMessages().isEmpty());
		assertEquals(0, work.getStatsObject().unread);
		assertEquals(1, onServer("Work").getMessageCount());
	}
}
