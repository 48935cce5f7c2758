/*
 * Creates the pm_metadata table and stores one row holding the low 64 bits of a random UUID.
 * insertMetadata creates the table on every call, so a second call on the same database fails.
 */
package com.elnerel.PM;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

public abstract class MetadataTable {
	public static void insertMetadata(SQLiteDatabase db, long uuid_LSB) {
		db.execSQL("CREATE TABLE pm_metadata (uuid INTEGER)");
		ContentValues cv = new ContentValues();
		cv.put("uuid", uuid_LSB);
		db.insert("pm_metadata", null, cv);
	}

	static void createMetadata(SQLiteDatabase db) {
		long uuid_LSB = UUID.randomUUID().getLeastSignificantBits();

		insertMetadata(db, uuid_LSB);
	}
}
