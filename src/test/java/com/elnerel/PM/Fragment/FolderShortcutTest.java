/*
 * Runs the launcher's shortcut flow from start to finish. The picker activity's folder selector is
 * checked for one folder, its private Done action is run by reflection, and the name dialog is
 * accepted with its default text. The picker returns a result intent that carries the shortcut's
 * name and its launch intent. Starting MessageListActivity with that launch intent must show a
 * list of the very same Folder2 object.
 */
package com.elnerel.PM.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.GreenMailAccount;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;
import com.elnerel.PM.TestProfiMailApp;
import com.elnerel.PM.Widget.AddShortcutToFolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** A home-screen shortcut to folders, as the launcher's shortcut picker makes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestProfiMailApp.class)
public class FolderShortcutTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();

	@Test
	public void shortcutOpensTheMessageListOfItsFolder() throws Exception {
		// A locally saved account named Work; its connected child is the folder the shortcut
		// points to.
		Folder2 inbox = GreenMailAccount.saveLocal(app, "Work").findConnectedChild();

		AddShortcutToFolder picker = Robolectric.buildActivity(AddShortcutToFolder.class).setup().get();
		Fragment selector = picker.getSupportFragmentManager().findFragmentByTag("Folder selector");
		((CheckableFragment) selector).onItemChecked(inbox, true);
		// the selector's Done button asks for the shortcut's name, the account's by default
		Field done = selector.getClass().getDeclaredField("shortcutAction");
		done.setAccessible(true);
		((Runnable) done.get(selector)).run();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment nameDialog = (DialogFragment) selector.getParentFragmentManager().findFragmentByTag("TextEnterDialog");
		((AlertDialog) nameDialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		// The label is the account name, because the name dialog's positive button was pressed
		// without editing the text.
		assertEquals("Work", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, shortcut).setup().get();
		MessageListFragment shown = (MessageListFragment) list.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// assertSame rather than assertEquals: the shortcut intent must resolve to the app's
		// existing folder object, not to an equal copy.
		assertSame(inbox, shown.folder);
	}
}
