package com.elnerel.PM;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the app's two database helpers. Each database holds one pm_metadata row whose uuid ties
 * the mail data database to the settings database it was made for.
 */
public abstract class DbHelper extends SQLiteOpenHelper {
	public DbHelper(ProfiMailApp app, String name, int version) {
		super(app, name, null, version);
	}

	/**
	 * The uuid stored in this database's pm_metadata row, or 0 when the row is missing.
	 */
	public long getUuid() {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.query("pm_metadata", new String[]{"uuid"}, null, null, null, null, null, "1");
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}
}
