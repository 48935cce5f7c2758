package com.elnerel.PM.Fragment;

import static com.elnerel.PM.Fragment.MenuTestSupport.act;
import static com.elnerel.PM.Fragment.MenuTestSupport.idle;
import static com.elnerel.PM.Fragment.MenuTestSupport.rowView;
import static com.elnerel.PM.GreenMailAccount.append;
import static com.elnerel.PM.GreenMailAccount.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.GreenMailAccount;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.actions.AccountDetailsAction;
import app.cert.ListItem;
import app.util.EmailAddress;

/**
 * The account row's own jobs on an IMAP account held by GreenMail: its check box connects and
 * stops, and the actions a long press shows sync the folders, set the colour, show the details and
 * clear or reset the folders.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRowActionsTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	@Rule
	public final GreenMailAccount mail = new GreenMailAccount(ServerSetupTest.SMTP_POP3_IMAP);

	private MailFolder serverFolder(String name) throws Exception {
		MailFolder f = mail.host().createMailbox(mail.user, name);
		mail.host().subscribe(mail.user, name);
		return f;
	}

	/** The check box at the row's start. */
	private static View checkBox(AccountListFragment list, Account acc) {
		return ((ListItem.ViewHolder) rowView(list, acc).getTag()).toggleBox;
	}

	private static List<String> subjects(Folder2 f) {
		List<String> s = new ArrayList<>();
		for (Object m : f.loadMailMessages(false)) s.add(((MailMessage) m).subject);
		return s;
	}

	private long messageRows(long folderId) {
		return DatabaseUtils.queryNumEntries(app.getDatabase(), "messages", "folderId=?", new String[]{String.valueOf(folderId)});
	}

	private long folderRows(Account acc) {
		return DatabaseUtils.queryNumEntries(app.getSettingsDatabase(), "folders", "accountId=?", new String[]{String.valueOf(acc.rowId)});
	}

	/**
	 * The row's check box connects the idle account and takes the server's folder list; the folder
	 * sync of its actions then brings the server's messages; the box stops the busy account.
	 */
	@Test
	public void rowCheckConnectsFolderSyncBringsMailAndCheckStops() throws Exception {
		append(mail.inbox(), "One", false);
		append(serverFolder("Work"), "Four", false);
		Account acc = mail.addAccount("imap");
		AccountListFragment list = MenuTestSupport.startAccountList().get().accountListFragment;

		checkBox(list, acc).performClick();
		waitFor("folder list", () -> acc.findChild("Work") != null && acc.findChild("Work").rowId != 0);
		assertTrue(acc.isBusy());

		act(list, acc, R.string.more, R.string.force_folder_sync);
		Folder2 in = acc.findConnectedChild(), work = acc.findChild("Work");
		waitFor("messages", () -> subjects(in).contains("One") && subjects(work).contains("Four"));

		assertTrue(acc.isBusy());
		checkBox(list, acc).performClick();
		idle();
		assertFalse(acc.isBusy());
	}

	/** The colour picked in the picker is stored with the account; the details list its folders. */
	@Test
	public void colourIsStoredAndDetailsShowTheAccountsFolders() throws Exception {
		serverFolder("Work");
		Account acc = mail.addAccount("imap");
		acc.checkMail(true);
		waitFor("folder list", () -> acc.findChild("Work") != null && acc.findChild("Work").rowId != 0);
		AccountListFragment list = MenuTestSupport.startAccountList().get().accountListFragment;

		act(list, acc, R.string.set_color);
		View picker = ShadowDialog.getLatestDialog().findViewById(R.id.color);
		float d = app.getResources().getDisplayMetrics().density;
		// The left of the hue ring is cyan; full brightness, then a tap on the centre picks it.
		touch(picker, MotionEvent.ACTION_DOWN, 16 * d, 100 * d);
		touch(picker, MotionEvent.ACTION_UP, 16 * d, 100 * d);
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.brightness)).setProgress(256);
		touch(picker, MotionEvent.ACTION_DOWN, 100 * d, 100 * d);
		touch(picker, MotionEvent.ACTION_UP, 100 * d, 100 * d);
		idle();
		assertEquals(0xff00ffff, acc.color);
		acc.cancelTasks();
		app.resetCachedData();
		assertTrue(app.loadAccounts());
		assertEquals(0xff00ffff, app.findAccountById(acc.rowId).color);

		Account loaded = mail.account = app.findAccountById(acc.rowId);
		list = MenuTestSupport.startAccountList().get().accountListFragment;
		act(list, loaded, R.string.more, R.string.account_details);
		AccountDetailsAction.AccountDetailsFragment details = (AccountDetailsAction.AccountDetailsFragment)
				list.getParentFragmentManager().findFragmentByTag("FolderSelect");
		assertNotNull(details);
		List<String> shown = new ArrayList<>();
		for (Object e : details.entries) shown.add(((Folder.FolderItem) e).getTitle().toString());
		assertTrue(shown.toString(), shown.contains("INBOX") && shown.contains("Work"));
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * Reset leaves only a new empty inbox, its folders and messages gone; clearing the folders
	 * then takes the folder list from the server again.
	 */
	@Test
	public void resetLeavesAnEmptyInboxAndClearTakesTheServersFolders() throws Exception {
		serverFolder("Work");
		Account acc = mail.addAccount("imap");
		Folder2 oldInbox = acc.findConnectedChild();
		MailMessage m = new MailMessage(oldInbox);
		m.subject = "Kept locally";
		m.fromAddress = new EmailAddress("ann@example.org");
		m.saveToDatabase();
		assertEquals(1, messageRows(oldInbox.rowId));
		Folder2 old = new Folder2(acc, acc);
		old.setNameValue("Old");
		acc.addChild(old);
		old.saveToDb(acc.rowId);
		assertEquals(2, folderRows(acc));
		AccountListFragment list = MenuTestSupport.startAccountList().get().accountListFragment;

		// The reset is among the actions of a debug build.
		app.config.debug = true;
		act(list, acc, R.string.more, "Reset folders");
		assertNull(acc.findChild("Old"));
		Folder2 inbox = acc.findConnectedChild();
		assertNotNull(inbox);
		assertTrue(inbox != oldInbox && inbox.rowId != 0);
		assertEquals(1, folderRows(acc));
		assertEquals(0, messageRows(oldInbox.rowId));

		act(list, acc, R.string.more, R.string.clear_all_folders);
		waitFor("folder list", () -> acc.findChild("Work") != null && acc.findChild("Work").rowId != 0);
		assertEquals(2, folderRows(acc));
		assertNotNull("shown", list.findEntry(acc.findChild("Work")));
	}
}
