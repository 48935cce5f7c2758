/*
 * Creates and migrates the settings database. On a fresh database, onCreate runs each table's
 * CREATE statement, writes the metadata row and then creates the default signature through the
 * app. On an existing one, onUpgrade applies every step whose threshold is above oldV, in
 * ascending order, so a database at any older version receives each later step exactly once. Some
 * steps depend on earlier ones having run first.
 */
package com.elnerel.PM;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.Signature;

class MailSettingsDbHelper extends DbHelper {
	private final ProfiMailApp app;
	
	MailSettingsDbHelper(ProfiMailApp app) {
		// The version passed here is what the stored version is compared against; onUpgrade
		// receives the stored one as oldV.
		super(app, "MailSettings.db", 41/* *** DB version *** */);
		this.app = app;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(AccountsTable.accountsCreateSql());
		db.execSQL(HostsTable.hostsCreateSql());
		db.execSQL(FoldersTable.foldersCreateSql());
		db.execSQL(SignaturesTable.signaturesCreateSql());
		db.execSQL(SignatureImagesTable.signatureImagesCreateSql());
		db.execSQL(IdentitiesTable.identitiesCreateSql());
		db.execSQL(PrivateCertsTable.privateCertsCreateSql());
		db.execSQL(PublicCertsTable.publicCertsCreateSql());

		// Creates the metadata table and its single row; the oldV < 32 upgrade does the same for
		// older databases.
		MetadataTable.createMetadata(db);
		Signature.createDefaultSignature(app);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, @SuppressWarnings("unused") int newV) {
		// Add a new DB update item here when changing DB structure
		if (oldV < 2) DbUtils.addColumn(db, "accounts", "`index`", "INTEGER");
		if (oldV < 4) DbUtils.addColumn(db, "accounts", "pollFrequency", "INTEGER");
		// This early folders table lacks notifySound and maxMessagesToSync, which the oldV < 12
		// and oldV < 28 steps add afterwards, so those steps must stay after this one.
		if (oldV < 7) db.execSQL("CREATE TABLE folders (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY, " +
				"name TEXT, accountId INTEGER," +
				"parentId INTEGER," +
				"flags TEXT" +
				")");
		if (oldV < 8) DbUtils.addColumn(db, "accounts", "icon", "BLOB");
		if (oldV < 12) DbUtils.addColumn(db, "folders", "maxMessagesToSync", "INTEGER");
		// The old signatures table is dropped and rebuilt, then given its default row.
		if (oldV < 16) {
			db.execSQL("DROP TABLE IF EXISTS signatures");
			db.execSQL(SignaturesTable.signaturesCreateSql());
			SignaturesTable.insertDefaultSignature(db);
		}
		// DEFAULT 1 fills the new column with 1 for every existing account.
		if (oldV < 20) DbUtils.addColumn(db, "accounts", "_enabled", "INTEGER DEFAULT 1");
		if (oldV < 21) DbUtils.addColumn(db, "accounts", "flags", "INTEGER");
		if (oldV < 22) DbUtils.addColumn(db, "accounts", "signature", "INTEGER");
		if (oldV < 23) db.execSQL(SignatureImagesTable.signatureImagesCreateSql());
		if (oldV < 24) DbUtils.addColumn(db, "signature_images", "mimeType", "TEXT");
		// Reads every folder through Folder2, and for inbox folders sets aggregated and writes
		// back the flags string rebuilt by buildFlags.
		if (oldV < 25) {
			Cursor c = db.query("folders", Folder2.FOLDER_COLUMNS, null, null, null, null, null);
			while (c.moveToNext()) {
				Folder2 f = new Folder2(null, null, c);
				if (f.isInbox()) {
					f.aggregated = true;
					ContentValues cv = new ContentValues();
					cv.put("flags", f.buildFlags());
					db.update("folders", cv, BaseColumns._ID + '=' + f.rowId, null);
				}
			}
			c.close();
		}
		if (oldV < 26) DbUtils.addColumn(db, "accounts", "color", "INTEGER");
		if (oldV < 27) {
			DbUtils.addColumn(db, "accounts", "notifySound", "TEXT");
			DbUtils.addColumn(db, "accounts", "bcc", "TEXT");
			DbUtils.addColumn(db, "accounts", "replyTo", "TEXT");
		}
		if (oldV < 28) DbUtils.addColumn(db, "folders", "notifySound", "TEXT");
		if (oldV < 29) DbUtils.addColumn(db, "hosts", "checkCertificate", "INTEGER");
		// ORs a fixed bit mask into every account's flags.
		if (oldV < 30) db.execSQL("UPDATE accounts SET flags = flags|94374912");
        if (oldV < 31) {
            DbUtils.addColumn(db, "accounts", "autoMailCheck", "INTEGER");
            DbUtils.addColumn(db, "accounts", "manualMailCheck", "INTEGER");

            // autoMailCheck must be copied from a masked flags before flags is cut down to its
            // bits within 3; swapping these two statements would lose the copied bits.
            db.execSQL("UPDATE accounts SET autoMailCheck = flags&4294967292");
            db.execSQL("UPDATE accounts SET flags = flags&3");
            db.execSQL("UPDATE accounts SET manualMailCheck = 1");
        }
        if (oldV < 32) {
			MetadataTable.createMetadata(db);
		}
        if (oldV < 33) {
            // Keeps only the lowest bit of manualMailCheck and ORs in a fixed mask.
            db.execSQL("UPDATE accounts SET manualMailCheck = (manualMailCheck&1)|47189008");
        }
		if (oldV < 34) {
			db.execSQL(IdentitiesTable.identitiesCreateSql());
		}
		if (oldV < 35) {
			db.execSQL(PrivateCertsTable.privateCertsCreateSql());
			db.execSQL(PublicCertsTable.publicCertsCreateSql());
		}
		if (oldV < 36) DbUtils.addColumn(db, "accounts", "private_cert", "INTEGER");
	}
}
