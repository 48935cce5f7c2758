/*
 * Drives the settings dialog through the UI as a user would, with Robolectric standing in for the
 * device. The setup method builds the account list activity, clicks the options button on the
 * list's bar and then the Settings row of the popup menu, and keeps the settings fragment it
 * opened. Each test finds preference entries in that fragment with find and taps them with tap or
 * enterNumber. It then reads the results back through a new AppConfig, the app's settings prefs,
 * the resource configuration or the shadow NotificationManager. The main looper is idled after
 * every click, because the fragment and dialog work the click posts must run before the next
 * lookup.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.actionbar.ActionItemBar;

import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.Fragment.AccountListFragment;
import com.elnerel.PM.Preferences.CheckBoxPref;
import com.elnerel.PM.Preferences.IntPref;
import com.elnerel.PM.Preferences.ListPref;
import com.elnerel.PM.Preferences.PrefItem;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen as the account list's menu opens it: each edit is stored in Config.json under
 * the key AppConfig reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
	private AccountListFragment.AccountListActivity activity;
	private MainSettingsFragment settings;

	/**
	 * Runs what has been posted to the main looper so far. Clicks post fragment transactions and
	 * dialog shows, and the lookups that follow depend on them having run.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void openSettingsFromTheAccountListMenu() {
		// setup() takes the activity through its start-up callbacks and visible() attaches its
		// window, so the popup menu and dialogs have a window to show in.
		activity = Robolectric.buildActivity(AccountListFragment.AccountListActivity.class).setup().visible().get();
		idle();
		FragmentManager fm = activity.getSupportFragmentManager();
		AccountListFragment list = (AccountListFragment) fm.findFragmentById(R.id.account_list);
		// the options button of the list's bar, then the Settings row of its menu
		assertTrue(list.actionBar.getViewForItem(list.getOptionsMenu().get(0)).performClick());
		idle();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Scans every row of the popup's adapter and clicks each one whose titleRes is
		// R.string.settings, passing the adapter's own row view, position and id.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((ActionItemBar.BarItem) menu.getAdapter().getItem(i)).titleRes == R.string.settings)
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
		idle();
		// The settings fragment is looked up by its "PreferencesDialog" tag, so a null here means
		// the menu click opened nothing.
		settings = (MainSettingsFragment) fm.findFragmentByTag("PreferencesDialog");
		assertNotNull(settings);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Returns the first entry that is an instance of the given type and whose key equals key. A
	 * null key accepts the first entry of that type whatever its key, which is how the font size
	 * IntPref is picked. Nothing matching throws an AssertionError naming the type and key.
	 */
	private <T extends PrefItem> T find(Class<T> type, String key) {
		for (Object item : settings.entries)
			if (type.isInstance(item) && (key == null || key.equals(((PrefItem) item).getKey())))
				return type.cast(item);
		throw new AssertionError(type.getSimpleName() + " " + key);
	}

	/** Taps the item's row as the list does and returns the editor dialog it opened, if any. */
	private AlertDialog tap(PrefItem item) {
		ListView lv = settings.getListView();
		int pos = settings.entries.indexOf(item);
		// The row view comes from the adapter at the item's position, so the list's click listener
		// gets the same view, position and id (here the position) that a touch would give it.
		View row = settings.getAdapter().getView(pos, null, lv);
		lv.performItemClick(row, pos, pos);
		idle();
		// An editor is found as the DialogFragment tagged "dlg". When no fragment carries that
		// tag, null is returned, as for the check box tapped in the first test.
		DialogFragment editor = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dlg");
		return editor == null ? null : (AlertDialog) editor.getDialog();
	}

	private void enterNumber(IntPref pref, String text) {
		AlertDialog dlg = tap(pref);
		((EditText) dlg.findViewById(android.R.id.edit)).setText(text);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void checkBoxListChoiceAndNumberAreStoredWhereTheAppReadsThem() {
		// The theme is read before the tap, so the assertion can expect its negation whatever the
		// starting value.
		boolean dark = app.config.darkTheme;
		tap(find(CheckBoxPref.class, "darkTheme"));

		AlertDialog choices = tap(find(ListPref.class, "layoutPortrait"));
		// clickOnItem(2) picks the third choice, and its index 2 is what is stored and read back
		// below.
		shadowOf(choices).clickOnItem(2);
		idle();

		// font size in percent, stored as a factor
		enterNumber(find(IntPref.class, null), "120");

		// A fresh AppConfig reads the stored settings again rather than the app's in-memory copy,
		// so these assertions show the values were written out.
		AppConfig reread = new AppConfig(app);
		assertEquals(!dark, reread.darkTheme);
		// Traced: the typed 120 percent divided by 100 gives the factor 1.2.
		assertEquals(1.2f, reread.fontScale, 0.001f);
		// applied at once, on the system's scale
		assertEquals(1.2f, app.getResources().getConfiguration().fontScale, 0.001f);
		assertEquals(2, app.getSettingsPrefs().getInt("layoutPortrait", 0));
	}

	@Test
	public void aNumberIsKeptInsideItsRangeAndUnreadableTextChangesNothing() {
		IntPref fontSize = find(IntPref.class, null);
		// 500 lies above the range and is kept at 200 percent, a factor of 2.0. 7 lies below it
		// and becomes 50 percent, 0.5. The text "big" cannot be parsed, so the 0.5 stored before
		// stays.
		enterNumber(fontSize, "500");
		assertEquals(2.0f, new AppConfig(app).fontScale, 0.001f);

		enterNumber(fontSize, "7");
		assertEquals(0.5f, new AppConfig(app).fontScale, 0.001f);

		enterNumber(fontSize, "big");
		assertEquals(0.5f, new AppConfig(app).fontScale, 0.001f);
	}

	@Test
	public void openingTheNotificationsGroupShowsTheSampleNotification() {
		// The notifications group is itself an entry, keyed "notificationsEnabled", and after
		// opening it reports itself checked.
		NotificationSettingsFragment group = find(NotificationSettingsFragment.class, "notificationsEnabled");
		ListView lv = settings.getListView();
		int pos = settings.entries.indexOf(group);
		View row = settings.getAdapter().getView(pos, null, lv);
		// the arrow of the row opens the group
		((TreeNode.TreeNodeHolder) row.getTag()).toggleView.performClick();
		idle();
		assertTrue(group.getChecked());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The sample notification is looked up by id 1, and its title extra is compared with the
		// testSubject string.
		assertEquals(app.getString(R.string.testSubject),
				String.valueOf(shadowOf(nm).getNotification(1).extras.getCharSequence("android.title")));
	}
}
