/*
 * Runs the real MessageListActivity against a GreenMail IMAP account. Its inbox holds Report,
 * Lunch and a reply threaded under Report, and a Work folder holds Budget. Tests open the list
 * through open, which waits until loading ends and rows exist, and read the rows as subject
 * strings indented by thread depth. They mark rows and then run bar commands found by title, or
 * send key codes whose effects the local store and the server checks reveal. Flag changes are
 * checked on the server after leave pauses and stops the screen; moves and header fetches are
 * polled without leaving.
 */
package com.elnerel.PM.Fragment;

import static com.elnerel.PM.GreenMailAccount.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.actionbar.ActionItemBar;
import app.actions.MessageHeadersAction;
import app.actions.MoveMessagesAction;
import app.cert.ListItem;
import app.prefs.AppConfig;
import app.task.MailboxImportTask;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.GreenMailAccount;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The message list of folders whose mail GreenMail holds: what it lists and in which order, its
 * filters and search, and the changes made from it, which reach the server when the list is left.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	@Rule
	public final GreenMailAccount mail = new GreenMailAccount(ServerSetupTest.SMTP_POP3_IMAP);
	private Account account;
	private Folder2 inbox;
	/**
	 * The screen opened last by open. stop destroys it, and tests that open a second list destroy
	 * the first one themselves.
	 */
	private ActivityController<MessageListActivity> screen;

	/**
	 * Each message's sent date is one day apart, days 1 to 4, so the reply on day 3 is the newest
	 * inbox mail. The reply's In-Reply-To names Report's Message-ID, which threads it under
	 * Report. The waits need all three inbox messages and Budget counted as unread locally before
	 * any test opens a list.
	 */
	@Before
	public void start() throws Exception {
		// the list alone, without the preview pane
		app.getSettingsPrefs().edit().putBoolean("showPreview", false).commit();
		MailFolder in = mail.inbox();
		String report = append(in, "Report", "ann@example.org", 1, null);
		append(in, "Lunch", "bob@example.org", 2, null);
		append(in, "Re: Report", "bob@example.org", 3, report);
		mail.host().createMailbox(mail.user, "Work");
		mail.host().subscribe(mail.user, "Work");
		append(mail.host().getFolder(mail.user, "Work"), "Budget", "ann@example.org", 4, null);
		// on Wi-Fi, where flag changes go to the server
		mail.network(ConnectivityManager.TYPE_WIFI);
		account = mail.addAccount("imap");
		inbox = account.findConnectedChild();
		account.checkMail(true);
		waitFor("inbox", () -> inbox.getStatsObject().unread == 3);
		Folder2 work = work();
		work.setExpanded(false);
		waitFor("Work", () -> work.getStatsObject().unread == 1);
	}

	/**
	 * Only a screen that was opened is torn down. The config values reset here are the ones the
	 * sort and filter tests change.
	 */
	@After
	public void stop() {
		if (screen != null)
			screen.pause().stop().destroy();
		app.config.showOnlyUnread = false;
		app.config.sortOrder = AppConfig.SortOrder.DATE_NEWER_FIRST;
		app.config.sortByThreads = true;
		app.config.sortStarredFirst = true;
	}

	private Folder2 work() {
		return account.findChild("Work");
	}

	/** Appends a message sent on the given day of January; returns its Message-ID. */
	private static String append(MailFolder folder, String subject, String from, int day, String inReplyTo) throws Exception {
		MimeMessage m = GreenMailAccount.message(subject);
		m.setFrom(from);
		// Day 1 gives the base time itself, while day 3 adds 2 × 86400000 ms, exactly two days
		// later; so sent dates order the messages by day.
		m.setSentDate(new Date(1704067200000L + (day - 1) * 86400000L));
		m.setText("Text of " + subject);
		m.setHeader("X-Test", subject);
		if (inReplyTo != null) {
			m.setHeader("In-Reply-To", inReplyTo);
			m.setHeader("References", inReplyTo);
		}
		m.saveChanges();
		// Empty Flags store the message unseen, which the setup's unread counts rely on.
		// saveChanges above gave it the Message-ID that is returned.
		folder.appendMessage(m, new Flags(), new Date());
		return m.getMessageID();
	}

	/**
	 * Scans a server folder by subject. The first match wins, and null means the message is
	 * absent, which the delete and move checks rely on.
	 */
	private StoredMessage onServer(String folder, String subject) throws Exception {
		for (StoredMessage m : mail.host().getFolder(mail.user, folder).getMessages())
			if (subject.equals(m.getMimeMessage().getSubject()))
				return m;
		return null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The wait needs no running syncer and at least one row, so open only suits folders that end
	 * up listing mail.
	 */
	private MessageListFragment open(Intent intent) throws InterruptedException {
		screen = Robolectric.buildActivity(MessageListActivity.class, intent).setup().visible();
		MessageListFragment f = (MessageListFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		waitFor("list", () -> f.syncer == null && !f.entries.isEmpty());
		return f;
	}

	private MessageListFragment open(Folder2... folders) throws InterruptedException {
		// The folders are passed to the intent by their database row ids.
		long[] ids = new long[folders.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = folders[i].rowId;
		return open(MessageListFragment.createFoldersIntent(app, ids));
	}

	/** Waits for the running load, then for the list's rows: subjects, a reply one ">" deeper. */
	private static List<String> rows(MessageListFragment f) throws InterruptedException {
		waitFor("load", () -> f.syncer == null);
		List<String> rows = new ArrayList<>();
		for (MessageEntry e : f.entries) {
			StringBuilder sb = new StringBuilder();
			// Example: a reply at indentLevel 1 with the subject Re: Report yields >Re: Report;
			// top-level rows get no prefix.
			for (int i = 0; i < e.indentLevel; i++)
				sb.append('>');
			rows.add(sb.append(e.getMessage().subject).toString());
		}
		return rows;
	}

	private static MessageEntry row(MessageListFragment f, String subject) {
		for (MessageEntry e : f.entries)
			if (subject.equals(e.getMessage().subject))
				return e;
		throw new AssertionError(subject);
	}

	/** Marks the row the way its check box does. */
	private static void mark(MessageListFragment f, String subject) {
		// Marking a row brings up the action mode bar, f.actionMode, which command reads
		// afterwards.
		f.onMarkChanged(row(f, subject), true);
		idle();
	}

	private static ActionItemBar.ItemList items(ActionItemBar bar) throws Exception {
		// The bar's item list is private, so it is read by reflection. The same helper serves the
		// toolbar, the action mode bar and a dialog's bar.
		Field field = ActionItemBar.class.getDeclaredField("items");
		field.setAccessible(true);
		return (ActionItemBar.ItemList) field.get(bar);
	}

	private static ActionItemBar.BarItem item(Collection<ActionItemBar.BarItem> items, int titleRes) {
		for (ActionItemBar.BarItem i : items)
			if (i.titleRes == titleRes)
				return i;
		throw new AssertionError("no item " + titleRes);
	}

	/** Runs a command of the bar over the marked rows, given by its title, in a submenu or not. */
	private static void command(MessageListFragment f, int submenu, int titleRes) throws Exception {
		// A submenu of 0 means the item sits at the bar's top level. Otherwise the submenu item is
		// found first and its own list is searched. Items are matched by titleRes, and an unknown
		// title throws an AssertionError.
		ActionItemBar.ItemList items = items(f.actionMode);
		if (submenu != 0)
			items = ((ActionItemBar.SubmenuItem) item(items, submenu)).getSubmenu();
		((Runnable) item(items, titleRes)).run();
		idle();
	}

	/** Leaving the list hands its changes to the server. */
	private void leave() {
		// Pausing and stopping without destroying keeps screen set, so stop can still destroy it
		// after the test. idle runs the work that stopping posted.
		screen.pause().stop();
		idle();
	}

	@Test
	public void folderIsListedNewestThreadFirstAndResortedFromTheSortMenu() throws Exception {
		MessageListFragment f = open(inbox);
		// A single folder opens in list mode 1; the combined lists below open in 2 and a
		// conversation in 5.
		assertEquals(1, f.listMode);
		// the reply is the newest mail, so its thread comes first; a thread with an unread reply
		// shows it
		assertEquals(Arrays.asList("Report", ">Re: Report", "Lunch"), rows(f));
		assertTrue(row(f, "Report").hasChildren());

		ActionItemBar.ItemList sort = new SortOptionsMenu(f, R.string.sort_menu, 0).getSubmenu();
		((SortOrderOption) item(sort, R.string.subject)).onCheckedChanged(true);
		idle();
		assertEquals(AppConfig.SortOrder.SUBJECT, app.config.sortOrder);
		assertEquals(Arrays.asList("Lunch", "Report", ">Re: Report"), rows(f));

		// starred first: a flagged message goes to the top
		mark(f, "Report");
		// The key code sent to the marked Report flags it, as the server test below confirms with
		// FLAGGED. The onItemChanged call then rebuilds the rows, and starred-first puts Report's
		// thread above Lunch even under subject order.
		f.handleKeyDown(35);
		f.clearMarks();
		f.onItemChanged(21, null);
		assertEquals(Arrays.asList("Report", ">Re: Report", "Lunch"), rows(f));

		// without threads every message is a row of its own
		((SortByThreadsOption) item(new SortOptionsMenu(f, R.string.sort_menu, 0).getSubmenu(), R.string.sort_by_threads)).onCheckedChanged(false);
		idle();
		assertFalse(app.config.sortByThreads);
		assertEquals(Arrays.asList("Report", "Lunch", "Re: Report"), rows(f));
	}

	@Test
	public void combinedFoldersAndTheUnifiedInboxListTheMailOfTheirFolders() throws Exception {
		// Two folders opened together use list mode 2 and list mail from both.
		MessageListFragment f = open(inbox, work());
		assertEquals(2, f.listMode);
		assertTrue(rows(f).containsAll(Arrays.asList("Budget", "Lunch", "Report")));
		// The first screen is destroyed before open replaces screen with the unified inbox.
		screen.pause().stop().destroy();

		Intent unified = new Intent(app, MessageListActivity.class);
		unified.putExtras(MessageListFragment.createArgs(app.getUnifiedFolder(), false));
		f = open(unified);
		assertEquals(2, f.listMode);
		List<String> rows = rows(f);
		assertTrue(rows.contains("Lunch"));
		// The unified inbox lists the inbox's Lunch but not Work's Budget.
		assertFalse(rows.contains("Budget"));
	}

	private static boolean listed(MessageListFragment f, String subject) {
		// Returns true only once no load is running and a row with that subject is listed, so
		// polling on it waits for a finished load.
		return f.syncer == null && f.entries.stream().anyMatch(e -> subject.equals(e.getMessage().subject));
	}

	/** Refresh in the inbox of an idle account connects the account and lists the new mail. */
	@Test
	public void refreshOfTheInboxListsTheNewMail() throws Exception {
		// Cancelling the account's tasks leaves it idle, so the toolbar Refresh has to connect it.
		// Later is appended only after the list opens, so only that Refresh can bring it in.
		account.cancelTasks();
		idle();
		MessageListFragment f = open(inbox);
		append(mail.inbox(), "Later", "ann@example.org", 5, null);
		((Runnable) item(items(f.toolbar), R.string.refresh)).run();
		waitFor("new mail", () -> listed(f, "Later"));
	}

	/** The account row's check box stops and starts the account while its inbox is listed. */
	@Test
	public void accountRowCheckWhileTheInboxIsListed() throws Exception {
		MessageListFragment f = open(inbox);
		AccountListFragment accounts = MenuTestSupport.startAccountList().get().accountListFragment;
		append(mail.inbox(), "Later", "ann@example.org", 5, null);
		// The account is busy while its inbox is listed. The first click on the row's toggle box
		// stops the account; the second starts it again, after which the new mail is listed.
		assertTrue(account.isBusy());
		((ListItem.ViewHolder) MenuTestSupport.rowView(accounts, account).getTag()).toggleBox.performClick();
		idle();
		assertFalse(account.isBusy());
		((ListItem.ViewHolder) MenuTestSupport.rowView(accounts, account).getTag()).toggleBox.performClick();
		waitFor("new mail", () -> listed(f, "Later"));
	}

	@Test
	public void unreadAndHiddenFilters() throws Exception {
		MessageListFragment f = open(inbox);
		mark(f, "Lunch");
		// Lunch is marked read and the rows are rebuilt with showOnlyUnread set, which drops it;
		// clearing the setting brings it back.
		command(f, R.string.selection_menu, R.string.mark_read_action);
		f.clearMarks();
		app.config.showOnlyUnread = true;
		f.onItemChanged(21, null);
		assertFalse(rows(f).contains("Lunch"));
		app.config.showOnlyUnread = false;
		f.onItemChanged(21, null);
		assertTrue(rows(f).contains("Lunch"));

		mark(f, "Lunch");
		// This key code hides the marked row: it leaves the list, and one stored message reports
		// isHidden.
		f.handleKeyDown(36);
		assertFalse(rows(f).contains("Lunch"));
		assertTrue(inbox.loadMailMessages(false).stream().anyMatch(m -> ((MailMessage) m).isHidden()));
	}

	@Test
	public void searchFindsBySubjectAndShowsTheEmptyListWithoutHits() throws Exception {
		MessageListFragment f = open(inbox);
		// This key code opens the search bar. Its EditText is a private field inside a private
		// field, so two reflection steps are needed to reach it.
		f.handleKeyDown(84);
		idle();
		Field bar = MessageListFragment.class.getDeclaredField("searchBar");
		bar.setAccessible(true);
		Object searchBar = bar.get(f);
		Field edit = searchBar.getClass().getDeclaredField("searchEdit");
		edit.setAccessible(true);
		EditText field = (EditText) edit.get(searchBar);
		// The lowercase query lunch finds Lunch, so the match ignores case here. The wait needs
		// the load to be done and the search text to be taken.
		field.setText("lunch");
		waitFor("hit", () -> f.syncer == null && f.getSearchText() != null);
		assertEquals(Collections.singletonList("Lunch"), rows(f));

		field.setText("nothing");
		// With no hits there are no rows, and the list's empty view shows the no-results text.
		waitFor("no hit", () -> f.syncer == null && "nothing".equals(f.getSearchText()));
		assertTrue(f.entries.isEmpty());
		TextView empty = f.getView().findViewById(android.R.id.empty);
		assertEquals(app.getString(R.string.no_search_results), empty.getText().toString());
	}

	@Test
	public void conversationShowsTheWholeThread() throws Exception {
		MessageListFragment list = open(inbox);
		// Report's rowId is taken from the first list, which is destroyed before the conversation
		// is opened.
		MailMessage report = row(list, "Report").getMessage();
		screen.pause().stop().destroy();

		Intent intent = new Intent(app, MessageListActivity.class);
		Bundle args = MessageListFragment.createArgs(inbox, false);
		// conversationMsgId switches the list to mode 5, which shows only the thread of that
		// message: Report and its indented reply.
		args.putLong("conversationMsgId", report.rowId);
		intent.putExtras(args);
		MessageListFragment f = open(intent);
		assertEquals(5, f.listMode);
		assertEquals(Arrays.asList("Report", ">Re: Report"), rows(f));
	}

	@Test
	public void readFlagHideAndDeleteReachTheServer() throws Exception {
		MessageListFragment f = open(inbox);
		// Each change is made by marking a row and using a command or key code: Report is marked
		// read and flagged, Lunch is hidden, and the reply is deleted. The local store shows the
		// deletion before the list is left.
		mark(f, "Report");
		command(f, R.string.selection_menu, R.string.mark_read_action);
		f.handleKeyDown(35);
		f.clearMarks();
		mark(f, "Lunch");
		f.handleKeyDown(36);
		f.clearMarks();
		mark(f, "Re: Report");
		f.handleKeyDown(67);
		// deleted, then kept after all
		assertTrue(inbox.loadMailMessages(false).stream().anyMatch(m -> ((MailMessage) m).isDeleted()));
		assertFalse(rows(f).contains("Re: Report"));
		leave();

		// onServer's exceptions are rethrown as an AssertionError inside the condition. The server
		// must show SEEN and FLAGGED on Report, the $Hidden keyword on Lunch, and no reply at all.
		waitFor("flags on the server", () -> {
			try {
				StoredMessage report = onServer("INBOX", "Report");
				StoredMessage lunch = onServer("INBOX", "Lunch");
				return report.isSet(Flags.Flag.SEEN) && report.isSet(Flags.Flag.FLAGGED)
						&& lunch.getFlags().contains("$Hidden") && onServer("INBOX", "Re: Report") == null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** After leaving the list, one Refresh from the launcher pushes the changed flag and brings the new mail. */
	@Test
	public void refreshAfterLeavingTheListBringsNewMail() throws Exception {
		AccountListFragment launcher = MenuTestSupport.startAccountList().get().accountListFragment;
		MessageListFragment f = open(inbox);
		mark(f, "Report");
		command(f, R.string.selection_menu, R.string.mark_read_action);
		append(mail.inbox(), "News", "ann@example.org", 5, null);
		// Refresh while the flag push that leaving the list started is still the inbox's task
		screen.pause().stop();
		assertTrue(inbox.isProgress());
		launcher.onDeselectAllClick(null);
		waitFor("flag and new mail", () -> {
			try {
				return onServer("INBOX", "Report").isSet(Flags.Flag.SEEN)
						&& inbox.loadMailMessages(false).stream().anyMatch(m -> "News".equals(((MailMessage) m).subject));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void rowCheckBoxesMarkRowsThatAreThenDeleted() throws Exception {
		MessageListFragment f = open(inbox);
		List<MailMessage> marked = new ArrayList<>();
		for (String subject : new String[]{"Lunch", "Re: Report"}) {
			MessageEntry e = row(f, subject);
			marked.add(e.getMessage());
			CheckBox box = null;
			// Each row's check box is found among the list's child views through the entry its
			// ViewHolder holds. It must be shown and have a nonzero width, meaning it is laid out,
			// before it is clicked.
			for (int i = 0; i < f.listView.getChildCount(); i++) {
				View v = f.listView.getChildAt(i);
				if (((MessageEntry.ViewHolder) v.getTag()).item == e)
					box = v.findViewById(R.id.list_item_checkbox);
			}
			assertTrue(subject, box.isShown() && box.getWidth() > 0);
			box.performClick();
			idle();
		}
		assertEquals(2, f.markedItems.size());
		// Delete sits at the action bar's top level, hence submenu 0. Afterwards only Report is
		// listed, and both marked messages are deleted in the store.
		command(f, 0, R.string.delete);
		assertEquals(Collections.singletonList("Report"), rows(f));
		for (MailMessage m : marked)
			assertTrue(app.loadMessage(m.rowId).isDeleted());
	}

	@Test
	public void junkFromTheViewerReachesTheServer() throws Exception {
		MessageListFragment f = open(inbox);
		MailMessage lunch = row(f, "Lunch").getMessage();
		// The viewer is opened directly for Lunch by its rowId, while the list screen stays open
		// behind it and is left afterwards.
		Intent intent = new Intent(app, MessageViewActivity.class).putExtras(MessageViewActivity.createArgs(lunch.rowId, null));
		MessageViewActivity view = Robolectric.buildActivity(MessageViewActivity.class, intent).setup().get();
		waitFor("shown", () -> view.fragment.bodyShown);
		// the viewer's Mark menu: junk is the hidden flag, and the viewer goes back to the list
		((Runnable) item(view.moreActions.getSubmenu(), R.string.markJunk)).run();
		idle();
		assertTrue(view.isFinishing());
		// Junk is stored locally as the hidden flag, and once the list is left it reaches the
		// server as the $Hidden keyword.
		assertTrue(app.loadMessage(lunch.rowId).isHidden());
		leave();
		waitFor("junk on the server", () -> {
			try {
				return onServer("INBOX", "Lunch").getFlags().contains("$Hidden");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void deletedMessagesShowWhenHiddenOnesDoAndCanBeUndeleted() throws Exception {
		MessageListFragment f = open(inbox);
		long lunch = row(f, "Lunch").getMessage().rowId;
		mark(f, "Lunch");
		// The first press of this key code deletes Lunch and removes it from the list once the
		// marks are cleared.
		f.handleKeyDown(67);
		assertTrue(app.loadMessage(lunch).isDeleted());
		f.clearMarks();
		assertFalse(rows(f).contains("Lunch"));

		ActionItemBar.BarItem showHidden = item(items(f.toolbar), R.string.show_hidden);
		// onCheckedChanged is not public, so reflection calls it to switch on show_hidden, which
		// lists deleted messages again. Pressing the same key code then undeletes Lunch.
		Method toggle = ActionItemBar.CheckableItem.class.getDeclaredMethod("onCheckedChanged", boolean.class);
		toggle.setAccessible(true);
		toggle.invoke(showHidden, true);
		assertTrue(rows(f).contains("Lunch"));
		mark(f, "Lunch");
		f.handleKeyDown(67);
		assertFalse(app.loadMessage(lunch).isDeleted());
	}

	@Test
	public void moveToAnotherFolderMovesOnTheServer() throws Exception {
		MessageListFragment f = open(inbox);
		final MailMessage lunch = row(f, "Lunch").getMessage();
		// The action is narrowed to Lunch alone and does nothing after the move; running it opens
		// the picker tagged FolderSelect.
		new MoveMessagesAction(f) {
			@Override
			protected Collection getMessages() {
				return Collections.singletonList(lunch);
			}

			@Override
			protected void onMessagesMoved() {
			}
		}.run();
		idle();
		FolderSelectFragment picker = (FolderSelectFragment) f.getFragmentManager().findFragmentByTag("FolderSelect");
		assertNotNull(picker);
		int position = -1;
		// Work's row is found by comparing Folder2 identity, and the click on it starts the move
		// that the wait then sees on the server.
		for (int i = 0; i < picker.entries.size(); i++)
			if (picker.entries.get(i).getFolder() == work())
				position = i;
		assertTrue("Work offered", position >= 0);
		ListView list = picker.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

		waitFor("moved", () -> {
			try {
				return onServer("Work", "Lunch") != null && onServer("INBOX", "Lunch") == null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void headersComeFromTheServer() throws Exception {
		MessageListFragment f = open(inbox);
		MailMessage lunch = row(f, "Lunch").getMessage();
		new MessageHeadersAction(f, lunch).run();
		idle();
		Fragment dialog = null;
		// The headers dialog is found among the fragment manager's fragments by its type. At first
		// it already shows headers that include the subject.
		for (Fragment d : f.getFragmentManager().getFragments())
			if (d instanceof MessageHeadersAction.MessageHeadersDialog)
				dialog = d;
		assertNotNull(dialog);
		TextView headers = ((MessageHeadersAction.MessageHeadersDialog) dialog).getDialog().findViewById(R.id.headers);
		assertTrue(headers.getText().toString().contains("Lunch"));
		ActionItemBar.BarItem fetch = null;
		// The dialog's bar is a field declared on BaseDialogFragment, found by its type. Its
		// Headers item fetches the full headers, and X-Test was written by append on the server.
		for (Field field : app.util.BaseDialogFragment.class.getDeclaredFields())
			if (ActionItemBar.class.isAssignableFrom(field.getType())) {
				field.setAccessible(true);
				fetch = item(items((ActionItemBar) field.get(dialog)), R.string.headers);
			}
		((Runnable) fetch).run();
		waitFor("headers", () -> headers.getText().toString().contains("X-Test: Lunch"));
	}

	@Test
	public void mboxImportFillsTheFolder() throws Exception {
		File mbox = File.createTempFile("import", ".mbox");
		try (FileWriter w = new FileWriter(mbox)) {
			// Two mbox records, each starting with a From separator line, give two messages; with
			// Work's Budget the folder should then hold three.
			w.write("From ann@example.org Mon Jan  1 10:00:00 2024\nFrom: ann@example.org\nSubject: Old one\n"
					+ "Message-ID: <old1@example.org>\n\nFirst body\n\n"
					+ "From bob@example.org Tue Jan  2 10:00:00 2024\nFrom: bob@example.org\nSubject: Old two\n"
					+ "Message-ID: <old2@example.org>\n\nSecond body\n");
		}
		Folder2 work = work();
		// The import task is queued on the folder after a refresh, and a null current task marks
		// the import as finished.
		work.refresh();
		work.add(new MailboxImportTask(app, work, Uri.fromFile(mbox)));
		waitFor("imported", () -> work.getCurrent() == null && work.loadMailMessages(false).size() == 3);
		MessageListFragment f = open(work);
		assertTrue(rows(f).containsAll(Arrays.asList("Old one", "Old two", "Budget")));
	}
}
