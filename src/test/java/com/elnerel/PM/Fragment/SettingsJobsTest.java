/*
 * Runs the app's settings and maintenance jobs under Robolectric the way the account list's menus,
 * the activity lifecycle and the backup framework start them. It then checks their results in the
 * databases, files, dialogs and toasts. Background work is awaited with waitFor, which polls a
 * condition and runs the main looper between polls, failing after twenty seconds. The item helper
 * picks commands out of the options menu's item lists by class. Each test works on the application
 * object held in app, and some delete or rewrite its databases and cached accounts.
 */
package com.elnerel.PM.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.actionbar.ActionItemBar;
import app.actions.AboutAction;
import app.actions.Dialogs;
import app.base.Utils;
import app.util.AppUtils;
import app.cert.CertificateStore;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.GreenMailAccount;
import com.elnerel.PM.Preferences.PrefFragment;
import com.elnerel.PM.Preferences.PrefGroup;
import com.elnerel.PM.Preferences.PrefItem;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;
import com.elnerel.PM.Utils.DataBackupAgent;

import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

/**
 * Certificates, settings transfer, the self-check, about, the log, the data move and the backup agent,
 * started as the account list and Android start them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * The Robolectric application, cast to the app's own class so the tests reach its config,
	 * accounts and databases.
	 */
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();

	/**
	 * Polls done every 20 ms and idles the main looper each time so posted results arrive; once
	 * more than 20000 ms have passed it fails, naming what.
	 */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out: " + what);
			Thread.sleep(20);
			MenuTestSupport.idle();
		}
	}

	/**
	 * Returns the first item in the list that is an instance of kind; a menu without one ends the
	 * test with an AssertionError naming the class.
	 */
	private static <T> T item(ActionItemBar.ItemList items, Class<T> kind) {
		for (ActionItemBar.BarItem i : items)
			if (kind.isInstance(i))
				return kind.cast(i);
		throw new AssertionError(kind.getName());
	}

	/** Settings, Certificates, Private keys: the private list; a wrong password is told, the right one imports. */
	@Test
	public void pkcs12MadeHereImportsAndIsListed() throws Throwable {
		MenuTestSupport.withBouncyCastleFirst(() -> {
			// A self-signed key store for CN=Joe with an e-mail subject name, written below to
			// joe.p12 with the password pw.
			KeyStore ks = MenuTestSupport.selfSigned("CN=Joe", new GeneralName(GeneralName.rfc822Name, "joe@example.org"));
			File p12 = new File(app.getCacheDir(), "joe.p12");
			try (FileOutputStream os = new FileOutputStream(p12)) {
				ks.store(os, "pw".toCharArray());
			}

			AccountListFragment f = MenuTestSupport.startAccountList().get().accountListFragment;
			ListView menu = MenuTestSupport.openOptionsMenu(f);
			MenuTestSupport.clickRow(menu, MenuTestSupport.positionOf(menu, R.string.settings));
			FragmentManager fm = f.getParentFragmentManager();
			// The settings dialog's groups are searched for the private keys item by its shown
			// title; onAttached(null) on that item opens the certificate list.
			for (Object e : ((PrefFragment) fm.findFragmentByTag("PreferencesDialog")).entries)
				if (e instanceof PrefGroup)
					for (Iterator it = ((PrefGroup) e).iterateChildren(); it.hasNext(); ) {
						PrefItem item = (PrefItem) it.next();
						if (app.getString(R.string.private_keys).equals(String.valueOf(item.getTitle())))
							item.onAttached(null);
					}
			MenuTestSupport.idle();
			CertificateListFragment list = (CertificateListFragment) fm.findFragmentByTag("Certificates");
			// The list opens in its private mode and starts empty.
			assertTrue(list.privateCerts);
			assertEquals(0, list.entries.size());

			// the file picked, then the password asked for
			list.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(p12)));
			MenuTestSupport.idle();
			AlertDialog password = (AlertDialog) ((DialogFragment) fm.findFragmentByTag("TextEnterDialog")).getDialog();
			MenuTestSupport.find(password.getWindow().getDecorView(), android.widget.EditText.class).setText("wrong");
			password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			MenuTestSupport.idle();
			// A wrong password shows a toast whose text holds the mac invalid message, and nothing
			// is imported.
			assertTrue(((TextView) ShadowToast.getLatestToast().getView()).getText().toString().contains("mac invalid"));
			assertEquals(0, list.entries.size());

			// The right password goes straight to importPkcs12, which adds one entry titled with
			// the certificate's common name.
			list.importPkcs12(Uri.fromFile(p12), "pw");
			assertEquals(1, list.entries.size());
			assertEquals("Joe", list.entries.get(0).getTitle().toString());
			// stored: a new store reads it back from the settings database
			CertificateStore.PrivateCertEntry stored = (CertificateStore.PrivateCertEntry) new CertificateStore(app).getPrivateCerts().get(0);
			assertEquals(ks.getCertificate("key"), stored.certificate);
			assertEquals(ks.getKey("key", "pw".toCharArray()), stored.privateKey);
		});
	}

	@Test
	public void exportedSettingsImportIntoFreshInstallWithSameAccounts() throws Exception {
		assertTrue(app.loadAccounts());
		Account acc = new Account(app);
		acc.name = "Work";
		acc.email = "joe@example.org";
		acc.incoming.protocol = "imap";
		acc.incoming.host = "127.0.0.1";
		acc.incoming.port = 1143;
		acc.incoming.username = "joe";
		acc.incoming.password = "secret";
		acc.outgoing.protocol = "smtp";
		acc.outgoing.username = "joe";
		acc.outgoing.password = "secret";
		// The account is stored before the account list starts, so the export includes it.
		GreenMailAccount.save(app, acc);

		ActivityController<AccountListFragment.AccountListActivity> c = MenuTestSupport.startAccountList();
		AccountListFragment f = c.get().accountListFragment;
		FragmentManager fm = f.getParentFragmentManager();
		// The export is expected as Settings.profimail.zip in the public documents folder;
		// deleting any old copy lets the wait below recognise the new file by its length.
		File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Settings.profimail.zip");
		zip.delete();
		// Import/export, Accounts: the export options, then OK
		ImportMenu importMenu = item(((ActionItemBar.SubmenuItem) f.getOptionsMenu().get(0)).getSubmenu(), ImportMenu.class);
		item(importMenu.getSubmenu(), OpenAccountsItem.class).run();
		MenuTestSupport.idle();
		AlertDialog options = (AlertDialog) ((DialogFragment) fm.findFragmentByTag("Export")).getDialog();
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MenuTestSupport.idle();
		// The export is done once the zip has bytes and the app is no longer locked.
		waitFor("export", () -> zip.length() > 0 && !app.isLocked());

		// a fresh install
		app.resetCachedData();
		app.deleteDatabase("MailSettings.db");
		app.deleteDatabase("MailData.db");
		assertTrue(app.loadAccounts());
		assertTrue(app.accounts.isEmpty());

		// the zip chosen from Import/Export, Import zip
		f.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
		MenuTestSupport.idle();
		// turned while it imports: Android makes the fragment anew
		c.recreate();
		// The wait ends only when no ImportSettingsFragment is left in the recreated activity's
		// fragment manager and the app is unlocked.
		waitFor("import", () -> {
			for (Fragment i : c.get().getSupportFragmentManager().getFragments())
				if (i instanceof ImportSettingsFragment)
					return false;
			return !app.isLocked();
		});

		// Reloading reads the imported settings database; name, address, host, port and password
		// must all have come through.
		assertTrue(app.loadAccounts());
		assertEquals(1, app.accounts.size());
		Account imported = app.accounts.get(0);
		assertEquals("Work", imported.name);
		assertEquals("joe@example.org", imported.email);
		assertEquals("127.0.0.1", imported.incoming.host);
		assertEquals(1143, imported.incoming.port);
		assertEquals("secret", imported.incoming.password);
	}

	@Test
	public void selfCheckRemovesRowsOfMissingFolders() throws Exception {
		assertTrue(app.loadAccounts());
		SQLiteDatabase db = app.getDatabase();
		ContentValues v = new ContentValues();
		// This message row points to folder 999, which does not exist; together with the
		// folderData row for 999, it makes the two errors the check reports.
		v.put("folderId", 999);
		v.put("uid", "1");
		v.put("flags", 0);
		long msg = db.insert("messages", null, v);
		v.clear();
		// the counts of a folder that is gone
		v.put("_id", 999);
		v.put("statsRead", 5);
		db.insert("folderData", null, v);

		assertEquals("Errors: 2", selfCheck());
		// Both orphan rows are deleted, not only reported.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "messages", "_id=" + msg));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "folderData", "_id=999"));
	}

	/** Runs the self-check from the launcher to its end; returns the dialog's error line. */
	private String selfCheck() throws InterruptedException {
		// The check runs over a started account list, as when opened from the launcher.
		ActivityController<AccountListFragment.AccountListActivity> launcher = MenuTestSupport.startAccountList();
		SelfCheckFragment check = new SelfCheckFragment();
		// shown at once, so the dialog is read before the finished check can dismiss it
		check.showNow(launcher.get().getSupportFragmentManager(), "Self-check");
		TextView errors = check.getDialog().findViewById(R.id.errors);
		// the user leaves the app and comes back while the check runs
		launcher.pause().stop().restart().start().resume();
		// The check has ended when its dialog is gone.
		waitFor("self-check", () -> check.getDialog() == null);
		return errors.getText().toString();
	}

	@Test
	public void selfCheckGetsThroughAnOutboxMessageThatIsNotLocal() throws Exception {
		assertTrue(app.loadAccounts());
		SQLiteDatabase db = app.getDatabase();
		ContentValues v = new ContentValues();
		v.put("folderId", app.getOutbox().rowId);
		v.put("uid", "1");
		v.put("flags", 0);
		long msg = db.insert("messages", null, v);

		// a server message in the folder that is not synced: reported and removed
		assertEquals("Errors: 1", selfCheck());
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "messages", "_id=" + msg));
	}

	@Test
	public void aboutFromTheMenuShowsTheVersion() {
		AccountListFragment f = MenuTestSupport.startAccountList().get().accountListFragment;
		ListView menu = MenuTestSupport.openOptionsMenu(f);
		MenuTestSupport.clickRow(menu, MenuTestSupport.positionOf(menu, R.string.action_about));
		// Clicking about adds its dialog under the tag AboutDialogFragment.
		DialogFragment about = (DialogFragment) f.getParentFragmentManager().findFragmentByTag("AboutDialogFragment");
		TextView version = about.getDialog().findViewById(R.id.about_profimail_version);
		assertEquals("Version 1.0", version.getText().toString());
	}

	@Test
	public void theLogCommandLogsToTheFileTheViewerShows() {
		AccountListFragment f = MenuTestSupport.startAccountList().get().accountListFragment;
		item(((ActionItemBar.SubmenuItem) f.getOptionsMenu().get(0)).getSubmenu(), AboutAction.class).run();
		MenuTestSupport.idle();
		AboutAction.AboutDialogFragment about = (AboutAction.AboutDialogFragment) f.getParentFragmentManager().findFragmentByTag("AboutDialogFragment");
		// a long press on the title opens the hidden input, which takes the typed command
		about.onLongClick(null);
		ViewGroup content = (ViewGroup) about.getDialog().findViewById(R.id.about_uuid).getParent();
		((TextView) content.getChildAt(content.getChildCount() - 1)).setText("log");
		MenuTestSupport.idle();
		// A debug line logged now must reach the log file.
		AppUtils.logDebug("logged line 42");
		assertTrue(app.getLogFile().length() > 0);

		// The View log file item is matched by its title and run as a Dialogs item; its dialog
		// carries the file's text in the log argument.
		for (ActionItemBar.BarItem i : ((ActionItemBar.SubmenuItem) f.getOptionsMenu().get(0)).getSubmenu())
			if ("View log file".equals(String.valueOf(i.title)))
				((Dialogs) i).run();
		MenuTestSupport.idle();
		DialogFragment preview = (DialogFragment) f.getParentFragmentManager().findFragmentByTag("Log preview");
		assertTrue(preview.requireArguments().getString("log").contains("logged line 42"));
	}

	@Test
	public void dataMovesToExternalStorageAndBack() throws Exception {
		// in an account's inbox, so the self-check run on the restart's exit keeps it
		long inbox = GreenMailAccount.saveLocal(app, "Mail").findConnectedChild().rowId;
		AccountListFragment.AccountListActivity a = MenuTestSupport.startAccountList().get();
		File internal = app.getDatabasePath("MailData.db");
		// A message inserted straight into the data database must survive both moves.
		app.getDatabase().execSQL("INSERT INTO messages (folderId, flags, subject) VALUES (?, 0, 'kept')", new Object[]{inbox});
		// an install with no inline images has no inline attachments folder
		Utils.deleteRecursively(new File(app.getAttachmentsDir(true)), true);
		// The data moves to the SD card first, then back; each pass expects the database file only
		// at its new place, under the parent of the external files folder or at the internal path.
		for (boolean onSd : new boolean[]{true, false}) {
			// what the settings screen opens when it closes with the storage box changed
			a.showDataSwitchDialog(false);
			MenuTestSupport.idle();
			// A move has ended when the setting matches the pass and the Data switch dialog is
			// gone.
			waitFor("move", () -> app.config.dataOnSdCard == onSd && a.getSupportFragmentManager().findFragmentByTag("Data switch") == null);
			File external = new File(app.getExternalFilesDir(null).getParentFile(), "databases/MailData.db");
			assertEquals(onSd, external.exists());
			assertEquals(!onSd, internal.exists());
			// getDatabase opens the moved file, which must still hold the kept message.
			assertEquals(1, DatabaseUtils.queryNumEntries(app.getDatabase(), "messages", "subject='kept'"));
		}
	}

	@Test
	public void restoreMakesTheAppReloadItsAccounts() throws Exception {
		assertTrue(app.loadAccounts());
		assertTrue(app.accounts.isEmpty());
		// the settings database as the restore leaves it, with an account
		Account acc = new Account(app);
		acc.name = "Restored";
		acc.incoming.protocol = "imap";
		acc.outgoing.protocol = "smtp";
		// The account and its inbox are written to the settings database as a restore would leave
		// them; app.accounts is checked only after onRestore.
		acc.saveAccount(0);
		acc.createInboxFolder().saveToDb(acc.rowId);

		// An empty backup data stream and a new state file are enough here; only the reload that
		// onRestore causes is checked.
		DataBackupAgent agent = Robolectric.buildBackupAgent(DataBackupAgent.class).create().get();
		agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, ParcelFileDescriptor.open(
				new File(app.getCacheDir(), "backup.state"), ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
		assertEquals(1, app.accounts.size());
		assertEquals("Restored", app.accounts.get(0).name);
	}

	/** The settings' summaries and labels say what they do; none is a "Sets <name>" placeholder. */
	@Test
	public void settingTextsAreNoPlaceholders() throws Exception {
		// Every string resource is read through reflection, and a failure names the field.
		for (java.lang.reflect.Field f : R.string.class.getFields())
			assertFalse(f.getName(), app.getString(f.getInt(null)).startsWith("Sets "));
	}
}
