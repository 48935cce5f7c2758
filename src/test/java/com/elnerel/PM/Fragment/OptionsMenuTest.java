/*
 * Drives the account list under Robolectric through the options menu's online check item. It
 * checks the row as drawn before the click, then what the click changes: the item's own state, the
 * app's offline flag, the action bar subtitle and the popup.
 */
package com.elnerel.PM.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.actionbar.ActionItemBar;

/**
 * The account list's action bar: its options button opens a submenu whose online item is a check
 * box; unchecking it takes the app offline.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
	@Test
	public void onlineCheckInOptionsSubmenuTakesTheAppOffline() {
		ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();
		AccountListFragment f = MenuTestSupport.startAccountList().get().accountListFragment;
		// The test starts online, so the click below has something to turn off.
		assertFalse(app.config.offline);

		ListView menu = MenuTestSupport.openOptionsMenu(f);
		int pos = MenuTestSupport.positionOf(menu, R.string.online);
		ActionItemBar.CheckableItem online = (ActionItemBar.CheckableItem) menu.getAdapter().getItem(pos);
		// A fresh row from the adapter, built with no recycled view, shows how the check item is
		// drawn before the click.
		View row = menu.getAdapter().getView(pos, null, menu);
		assertTrue(((Checkable) row.findViewById(R.id.aib_menuitem_checkbox)).isChecked());
		assertEquals(View.VISIBLE, row.findViewById(R.id.aib_menuitem_icon).getVisibility());

		MenuTestSupport.clickRow(menu, pos);

		// The item object taken before the click is read again, so its own state is checked rather
		// than a redrawn row.
		assertFalse(online.checked);
		assertTrue(app.config.offline);
		assertEquals(app.getString(R.string.offline), f.actionBar.getSubtitle().toString());
		// The application's latest popup window is the menu opened above.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertFalse("a check item closes the menu", popup.isShowing());
	}
}
