package com.elnerel.PM.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Exit from the account list's menu asks first while online; the answer is handled by the dialog
 * fragment and reaches the list fragment that opened it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();

	private AlertDialog openExitDialog(AccountListFragment f) {
		ListView menu = MenuTestSupport.openOptionsMenu(f);
		MenuTestSupport.clickRow(menu, MenuTestSupport.positionOf(menu, R.string.exit));
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		assertEquals(app.getText(R.string.yes), dlg.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		return dlg;
	}

	@Test
	public void yesClosesTheScreen() {
		AccountListFragment.AccountListActivity a = MenuTestSupport.startAccountList().get();
		AlertDialog dlg = openExitDialog(a.accountListFragment);

		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MenuTestSupport.idle();

		assertFalse(dlg.isShowing());
		assertTrue(a.isFinishing());
		assertFalse(app.config.offline);
	}

	@Test
	public void goOfflineAnswerReachesTheListFragment() {
		AccountListFragment.AccountListActivity a = MenuTestSupport.startAccountList().get();
		AccountListFragment f = a.accountListFragment;
		AlertDialog dlg = openExitDialog(f);

		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		MenuTestSupport.idle();

		// The dialog's target is the list fragment, which switches the app offline and shows it.
		assertTrue(app.config.offline);
		assertEquals(app.getString(R.string.offline), f.actionBar.getSubtitle().toString());
		assertTrue(a.isFinishing());
	}
}
