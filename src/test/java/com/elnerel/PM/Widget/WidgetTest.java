/*
 * Tests the home-screen widget against a local account with no mail server. setUp saves an inbox
 * holding three messages, saves widget settings that name that inbox for a widget created through
 * Robolectric's AppWidgetManager shadow, and sends the service its update action. Each test then
 * works through the one WidgetService built in setUp: rows builds the factory that fills the
 * widget's list, row inflates one of its RemoteViews, and send delivers the intents a tap on a row
 * or button would. A message id travels as the "messageId" extra, and a negated id marks a row
 * instead of opening it.
 */
package com.elnerel.PM.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.Fragment.MessageViewActivity;
import com.elnerel.PM.GreenMailAccount;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;
import com.elnerel.PM.TestProfiMailApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The home-screen widget on a folder: its rows, a tap on a row, and the buttons for the rows the
 * user marked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestProfiMailApp.class)
public class WidgetTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	private final AppWidgetManager awm = AppWidgetManager.getInstance(app);
	private Folder2 inbox;
	private MailMessage first, second;
	private int widgetId;
	private WidgetService service;

	@Before
	public void setUp() {
		// no server here: flag changes stay local
		app.config.offline = true;
		// saveLocal saves an IMAP account named Joe, pointing at no server, together with its
		// inbox, and returns it loaded again; the folder taken from it here is the one the widget
		// shows.
		inbox = GreenMailAccount.saveLocal(app, "Joe").findConnectedChild();
		// The flag values are passed as they stand; the tests expect only the two messages saved
		// with 0x400 among the widget's rows.
		first = message("First", 0x400);
		second = message("Second", 0x400);
		message("Read", 0x10);

		// what WidgetSetup saves for a widget on the inbox, then the update it asks for
		widgetId = shadowOf(awm).createWidget(WidgetProvider.class, R.layout.widget_empty);
		// The name saved here is what the first test reads back from the widget's view, so the
		// settings must be in the database before the update below.
		WidgetSettings ws = new WidgetSettings(widgetId);
		ws.name = "Joe's mail";
		ws.folders.add(inbox);
		ws.saveToDatabase(app.getDatabase());
		// One service instance handles the update in setUp and every send in the tests.
		service = Robolectric.buildService(WidgetService.class).create().get();
		// The ids array names the widgets to update; the start id is 1 here and 2 in send.
		service.onStartCommand(new Intent(app, WidgetService.class).setAction("com.selrevan.update").putExtra("ids", new int[]{widgetId}), 0, 1);
	}

	/**
	 * Saves a message from Ann in the inbox with the given flags; its rowId is the id the intents
	 * carry.
	 */
	private MailMessage message(String subject, int flags) {
		MailMessage m = new MailMessage(inbox);
		m.subject = subject;
		m.fromAddress = MailMessage.parseAddress("Ann <ann@example.org>");
		m.setFlags(flags);
		m.saveToDatabase();
		return m;
	}

	/**
	 * Builds the list factory as the home screen would: onCreate, then onDataSetChanged, which
	 * must run before getCount or getViewAt report the current rows; the tests call
	 * onDataSetChanged again after each action to reload.
	 */
	private RemoteViewsService.RemoteViewsFactory rows(boolean lockScreen) {
		Intent svc = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		if (lockScreen)
			svc.putExtra("isLockScreen", true);
		RemoteViewsService.RemoteViewsFactory f = service.onGetViewFactory(svc);
		f.onCreate();
		f.onDataSetChanged();
		return f;
	}

	/**
	 * Applies the row's RemoteViews into a throwaway parent so its child views can be looked up.
	 */
	private View row(RemoteViewsService.RemoteViewsFactory f, int i) {
		return f.getViewAt(i).apply(app, new FrameLayout(app));
	}

	/**
	 * A messageId of 0 adds no extra, which is how the actions on all marked rows are sent.
	 */
	private void send(String action, long messageId) {
		Intent i = new Intent(app, WidgetService.class).setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		if (messageId != 0)
			i.putExtra("messageId", messageId);
		service.onStartCommand(i, 0, 2);
	}

	@Test
	public void widgetOnAFolderListsItsUnreadMessagesAndATapOpensTheViewer() {
		// The widget's own view as the update laid it out; its name comes from the saved settings.
		TextView name = shadowOf(awm).getViewFor(widgetId).findViewById(R.id.name);
		assertEquals("Joe's mail", name.getText().toString());

		RemoteViewsService.RemoteViewsFactory f = rows(false);
		// Three messages are saved, but only two rows are expected.
		assertEquals(2, f.getCount());
		Set<String> subjects = new HashSet<>();
		for (int i = 0; i < f.getCount(); i++)
			subjects.add(((TextView) row(f, i).findViewById(R.id.subject)).getText().toString());
		// The subjects are compared as a set, so the order of the rows is not assumed.
		assertEquals(new HashSet<>(Arrays.asList("First", "Second")), subjects);
		assertEquals(View.VISIBLE, row(f, 0).findViewById(R.id.delete).getVisibility());

		// a tap on a row fills the message's id into the widget's item intent
		send("com.selrevan.item", first.rowId);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(first.rowId, open.getLongExtra("messageId", 0));
	}

	@Test
	public void markedRowsAreHiddenOrDeletedAndClearingForgetsTheMarks() {
		// Worked sequence: two rows; mark First and hide the marked, which leaves one row with
		// First hidden; mark Second, clear the marks, then delete the marked, which finds none, so
		// one row stays; mark Second again and delete, which leaves no rows and Second deleted.
		RemoteViewsService.RemoteViewsFactory f = rows(false);
		// a row's mark button sends the negated id
		send("com.selrevan.item", -first.rowId);
		send("com.selrevan.hide_marked", 0);
		f.onDataSetChanged();
		assertEquals(1, f.getCount());
		assertTrue(app.loadMessage(first.rowId).isHidden());

		send("com.selrevan.item", -second.rowId);
		send("com.selrevan.clear_marked", 0);
		send("com.selrevan.delete_marked", 0);
		f.onDataSetChanged();
		assertEquals(1, f.getCount());

		send("com.selrevan.item", -second.rowId);
		send("com.selrevan.delete_marked", 0);
		f.onDataSetChanged();
		assertEquals(0, f.getCount());
		assertTrue(app.loadMessage(second.rowId).isDeleted());
	}

	@Test
	public void headerShowsTheMessageCount() throws Exception {
		RemoteViewsService.RemoteViewsFactory f = rows(false);
		// the header line as partiallyUpdateAppWidget hands it to the home screen
		Method header = WidgetAdapter.class.getDeclaredMethod("buildHeaderText", RemoteViews.class);
		// buildHeaderText is private, so reflection reaches it; it is invoked on the factory,
		// which must therefore be a WidgetAdapter, with a null RemoteViews argument, and its
		// result is reapplied onto the widget's view.
		header.setAccessible(true);
		View widget = shadowOf(awm).getViewFor(widgetId);
		((RemoteViews) header.invoke(f, (Object) null)).reapply(app, widget);
		TextView text = widget.findViewById(R.id.text);
		assertEquals(View.VISIBLE, text.getVisibility());
		// The header text begins with the escaped symbol followed by 2, the number of listed
		// messages.
		assertTrue(text.getText().toString(), text.getText().toString().startsWith("\u27092"));
	}

	@Test
	public void lockScreenRowsHaveNoMarkButton() {
		RemoteViewsService.RemoteViewsFactory f = rows(true);
		// The same row built with the lock-screen extra hides the mark button that the first test
		// finds visible.
		assertEquals(View.GONE, row(f, 0).findViewById(R.id.delete).getVisibility());
	}
}
