package com.elnerel.PM.Fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.actionbar.ActionItemBar;

/**
 * Starts the account list screen and opens its options menu the way a tap on the bar does.
 */
final class MenuTestSupport {
	private MenuTestSupport() {
	}

	static ActivityController<AccountListFragment.AccountListActivity> startAccountList() {
		ActivityController<AccountListFragment.AccountListActivity> c =
				Robolectric.buildActivity(AccountListFragment.AccountListActivity.class).setup().visible();
		idle();
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the options button in the list's action bar and returns the submenu's list. */
	static ListView openOptionsMenu(AccountListFragment f) {
		View button = f.actionBar.getViewForItem(f.getOptionsMenu().get(0));
		assertNotNull("options button shown in the bar", button);
		assertTrue(button.performClick());
		idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ListView) popup.getContentView();
	}

	static int positionOf(ListView list, int titleRes) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((ActionItemBar.BarItem) list.getAdapter().getItem(i)).titleRes == titleRes)
				return i;
		throw new AssertionError("no menu item " + titleRes);
	}

	/** Clicks a row the way the list does when it is tapped. */
	static View clickRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		idle();
		return row;
	}
}
