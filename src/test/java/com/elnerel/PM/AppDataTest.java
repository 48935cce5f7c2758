/*
 * Runs under Robolectric with TestProfiMailApp and checks the application's two SQLite databases,
 * the settings one and the mail-data one. It covers their empty tables after a first load, the
 * mail data dropped when the stored uuids no longer match, an account round trip through
 * saveAccount and loadAccounts, and a config value read back from disk. Each test starts with
 * loadAccounts, which opens both databases and makes the outbox folder row.
 */
package com.elnerel.PM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.prefs.AppConfig;

/**
 * The application's own storage: both databases on a new install, an account saved and loaded
 * again through the application, and a setting that outlives a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestProfiMailApp.class)
public class AppDataTest {
	private final ProfiMailApp app = (ProfiMailApp) RuntimeEnvironment.getApplication();

	private static long count(SQLiteDatabase db, String table, String where) {
		// Counts the rows of table that match where; a null where counts them all.
		return DatabaseUtils.queryNumEntries(db, table, where);
	}

	@Test
	public void emptyInstallCreatesBothDatabasesForOneAnother() {
		assertTrue(app.loadAccounts());
		assertTrue(app.accounts.isEmpty());

		SQLiteDatabase settings = app.getSettingsDatabase();
		SQLiteDatabase data = app.getDatabase();
		for (String t : new String[]{"accounts", "hosts", "identities", "certs_private", "certs_public", "signature_images"})
			assertEquals(t, 0, count(settings, t, null));
		for (String t : new String[]{"messages", "search", "folderData", "attachments", "widgets", "trustedPeople"})
			assertEquals(t, 0, count(data, t, null));
		assertTrue(app.getDatabaseFile().exists());

		// Both helpers report a uuid. The test asks that it is non-zero and that both agree, which
		// is what ties the mail-data database to this settings database.
		long uuid = app.databaseHelper.getUuid();
		assertNotEquals(0, uuid);
		assertEquals(uuid, app.dbHelper.getUuid());

		// The outbox, made by loadAccounts, is the only folder row: account id -1, made once.
		assertEquals(1, count(settings, "folders", null));
		assertEquals(1, count(settings, "folders", "accountId=-1"));
		// Looking the outbox up by its id gives the same object getOutbox returns, so
		// findFolderById serves the loaded objects and does not build new ones.
		assertSame(app.getOutbox(), app.findFolderById(app.getOutbox().rowId));
	}

	@Test
	public void mailDataOfAnotherSettingsDatabaseIsDropped() {
		assertTrue(app.loadAccounts());
		// A message row goes into the data database, then the settings uuid is raised by one so
		// that the two no longer match.
		app.getDatabase().execSQL("INSERT INTO messages (folderId, flags, subject) VALUES (1, 1024, 'old')");
		app.getSettingsDatabase().execSQL("UPDATE pm_metadata SET uuid = uuid + 1");
		// After resetCachedData the next getDatabase call is expected to see the mismatch, empty
		// the mail data and take the settings uuid again.
		app.resetCachedData();

		SQLiteDatabase data = app.getDatabase();
		assertEquals(0, count(data, "messages", null));
		assertEquals(app.databaseHelper.getUuid(), app.dbHelper.getUuid());
	}

	@Test
	public void accountWithHostsAndFoldersIsLoadedAsSaved() {
		assertTrue(app.loadAccounts());
		Account a = new Account(app);
		a.name = "Work";
		a.yourName = "Me";
		a.email = "me@example.org";
		a.incoming.protocol = "imaps";
		a.incoming.host = "127.0.0.1";
		a.incoming.port = 3993;
		a.incoming.username = "me";
		a.incoming.password = "secret";
		a.incoming.checkCertificate = true;
		a.outgoing.protocol = "smtpt";
		a.outgoing.host = "127.0.0.1";
		a.outgoing.port = 3025;
		a.outgoing.username = "me-out";
		a.outgoing.password = "other";
		// saveAccount runs first because the folders below are saved under a.rowId, and the hosts
		// query uses it too.
		a.saveAccount(0);
		Folder2 inbox = a.createInboxFolder();
		inbox.saveToDb(a.rowId);
		Folder2 sub = new Folder2(a, inbox);
		sub.setNameValue("Reports");
		// The subfolder is joined to the inbox in memory and then saved. After the reload, its
		// parent must be the reloaded inbox object.
		inbox.addChild(sub);
		sub.saveToDb(a.rowId);

		// Passwords are not stored as typed.
		Cursor c = app.getSettingsDatabase().query("hosts", new String[]{"password"}, "accountId=" + a.rowId, null, null, null, null);
		while (c.moveToNext())
			assertFalse(c.getString(0).equals("secret") || c.getString(0).equals("other"));
		c.close();

		// The reset and reload make every field checked below come from the database, not from the
		// objects built above.
		app.resetCachedData();
		assertTrue(app.loadAccounts());
		Account b = app.findAccountById(a.rowId);
		assertNotNull(b);
		assertEquals("Work", b.name);
		assertEquals("me@example.org", b.email);
		assertEquals("imaps", b.incoming.protocol);
		assertEquals("127.0.0.1", b.incoming.host);
		assertEquals(3993, b.incoming.port);
		assertEquals("me", b.incoming.username);
		// The typed password comes back, so the stored form in the hosts table is turned back on
		// loading.
		assertEquals("secret", b.incoming.password);
		assertTrue(b.incoming.checkCertificate);
		assertEquals("smtpt", b.outgoing.protocol);
		assertEquals("me-out", b.outgoing.username);
		assertEquals("other", b.outgoing.password);
		assertTrue(b.isRoot());

		Folder2 loadedInbox = b.findConnectedChild();
		assertEquals(inbox.rowId, loadedInbox.rowId);
		Folder2 loadedSub = app.findFolderById(sub.rowId);
		assertEquals("Reports", loadedSub.getName());
		assertSame(loadedInbox, loadedSub.parent);
		assertSame(b, loadedSub.getAccount());
	}

	@Test
	public void settingIsKeptAcrossARestart() {
		assertTrue(app.loadAccounts());
		assertFalse(app.config.offline);
		// setOffline writes the setting out. A fresh AppConfig reads what is stored, not the live
		// app.config.
		app.setOffline(true);

		// What the next start reads from Config.json.
		assertTrue(new AppConfig(app).offline);
		// initSettings reloads app.config, as the next start would.
		app.initSettings();
		assertTrue(app.config.offline);
	}
}
