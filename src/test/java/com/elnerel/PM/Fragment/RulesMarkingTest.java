/*
 * Drives the rules editor under Robolectric. One test marks both condition rows of a rule through
 * their check boxes and runs the first command of the command bar's submenu, which must merge them
 * into one group condition. The other opens the editor with a folder to preview and checks which
 * listed messages name the rule that matches them. Main looper work is run with idle after each
 * step, so posted list and bar updates land before the next check.
 */
package com.elnerel.PM.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.actionbar.ActionItemBar;
import app.cert.ListItem;

import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Rule;
import com.elnerel.PM.GreenMailAccount;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Marking rows of a list and running a command of its command bar on them: two conditions of a
 * rule in the rules editor, grouped.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesMarkingTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();

	/**
	 * Runs everything queued on the main looper, so posted list and bar updates happen before the
	 * next step.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first item of the given kind among the bar's item views. */
	private static <T> T barItem(View v, Class<T> kind) {
		// Items are found through view tags; a view is checked before its children, depth first,
		// so the first match in tree order wins.
		if (kind.isInstance(v.getTag()))
			return kind.cast(v.getTag());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = barItem(((ViewGroup) v).getChildAt(i), kind);
				if (found != null)
					return found;
			}
		// Null when no view in this subtree carries such a tag.
		return null;
	}

	@Test
	public void twoMarkedConditionsAreGroupedFromTheCommandBar() {
		app.loadAccounts();
		Rule rule = new Rule("receipts");
		Rule.ConditionList conditions = rule.getConditionList();
		for (String subject : new String[]{"invoice", "receipt"})
			conditions.add(new Rule.Condition(Rule.ConditionType.SUBJECT, Rule.ConditionType.SUBJECT.getOperations()[0], subject));
		app.rules.add(rule);

		RulesEditorActivity activity = Robolectric.buildActivity(RulesEditorActivity.class).setup().get();
		RulesEditorActivity.RulesFragment rules = (RulesEditorActivity.RulesFragment)
				activity.getSupportFragmentManager().findFragmentById(R.id.rules_fragment);
		// The rule's row is expanded so its two condition rows become list entries;
		// notifyDataChanged and idle then lay them out as child views.
		rules.expandFolder((Rule.RuleItem) rules.findEntry(rule));
		rules.notifyDataChanged();
		idle();

		ListView lv = rules.getListView();
		// A copy of the entries is walked, so marking rows cannot disturb the loop.
		for (Object e : new ArrayList<>(rules.entries))
			if (e instanceof Rule.Condition.ConditionItem) {
				int pos = rules.entries.indexOf(e);
				// A ListView holds child views only for shown rows, so the child index is the
				// entry's position less the first visible position.
				View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
				((ListItem.ViewHolder) row.getTag()).checkBox.performClick();
			}
		// Two marked rows must have opened the action mode with its command bar.
		assertEquals(2, rules.markedItems.size());
		assertNotNull(rules.actionMode);
		idle();

		// The first runnable item in the bar's first submenu is taken as the grouping command.
		ActionItemBar.SubmenuItem group = barItem(rules.actionMode, ActionItemBar.SubmenuItem.class);
		ActionItemBar.RunnableItem op = null;
		for (ActionItemBar.BarItem item : group.getSubmenu())
			if (op == null && item instanceof ActionItemBar.RunnableItem)
				op = (ActionItemBar.RunnableItem) item;
		op.run();
		idle();

		// Grouping replaces the two conditions with one condition of the group type, whose
		// parameter is the list of the two.
		assertEquals(1, conditions.size());
		Rule.Condition grouped = conditions.get(0);
		assertEquals(Rule.ConditionType.GROUP, grouped.type);
		assertEquals(2, ((Rule.ConditionList) grouped.param).size());

		// Ending the action mode clears both the marks and the mode reference.
		rules.finishActionMode();
		idle();
		assertTrue(rules.markedItems.isEmpty());
		assertNull(rules.actionMode);
	}

	@Test
	public void thePreviewListsTheMessagesWithTheRulesTheyMatch() {
		// The connected child folder of a local account serves as the inbox; of the two saved
		// messages, only the one whose subject starts with invoice matches the rule.
		Folder2 inbox = GreenMailAccount.saveLocal(app, "Mail").findConnectedChild();
		for (String subject : new String[]{"invoice 7", "hello"}) {
			MailMessage m = new MailMessage(inbox);
			m.subject = subject;
			m.saveToDatabase();
		}
		Rule rule = new Rule("receipts");
		rule.getConditionList().add(new Rule.Condition(Rule.ConditionType.SUBJECT, Rule.ConditionType.SUBJECT.getOperations()[0], "invoice"));
		app.rules.add(rule);

		// The folder's row id goes in the previewFolder extra; visible() attaches the window, so
		// the preview's bar has item views to click.
		RulesEditorActivity activity = Robolectric.buildActivity(RulesEditorActivity.class,
				new Intent().putExtra("previewFolder", inbox.rowId)).setup().visible().get();
		RulesEditorActivity.FolderMessagesFragment preview = (RulesEditorActivity.FolderMessagesFragment)
				activity.getSupportFragmentManager().findFragmentById(R.id.folder_messages);
		// the Preview check of the preview's bar
		ActionItemBar bar = MenuTestSupport.find(preview.getView(), ActionItemBar.class);
		// A click on the shown view of the bar's first check item turns the preview on, after
		// which the list holds both messages.
		bar.getViewForItem(barItem(bar, ActionItemBar.CheckableItem.class)).performClick();
		idle();

		ListView lv = preview.getListView();
		assertEquals(2, lv.getCount());
		for (int pos = 0; pos < 2; pos++) {
			ListItem.ViewHolder row = (ListItem.ViewHolder) lv.getAdapter().getView(pos, null, lv).getTag();
			MailMessage m = ((MessageEntry) row.item).getMessage();
			boolean matches = m.subject.startsWith("invoice");
			// A matching message shows the names of its rules in the subtitle, led by two
			// non-breaking spaces; a message with no match has its subtitle hidden.
			assertEquals(matches ? View.VISIBLE : View.GONE, row.subtitleView.getVisibility());
			if (matches)
				assertEquals("\u00a0\u00a0receipts", row.subtitleView.getText().toString());
		}
	}
}
