/*
 * Base class for objects stored as one row of an SQLite table and identified by rowId in the _id
 * column. Subclasses supply the database and table name. Each setter builds a one-column
 * ContentValues and passes it to update2, which runs an UPDATE for that row; delete2 removes the
 * row.
 */
package com.elnerel.PM.CoreObjects;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class DbObject {
	abstract protected SQLiteDatabase getDatabase();
	abstract protected String getTableName();
	/**
	 * Volatile so a rowId assigned on one thread is visible to others; 0 means the row has not
	 * been inserted yet (see isSaved).
	 */
	volatile public long rowId;

	public void delete2() {
		// The where clause is built from the numeric rowId, so no whereArgs are passed.
		getDatabase().delete(getTableName(), "_id=" + rowId, null);
	}

	public boolean isSaved() {
		return rowId != 0;
	}
	
	/**
	 * Each setter writes at once, one UPDATE per call; to change several columns together, fill
	 * one ContentValues and call update2.
	 */
	public final void setNull(String fieldName) {
		ContentValues cv = new ContentValues();
		cv.putNull(fieldName);
		update2(cv);
	}
	
	public final void setInt(String fieldName, int value) {
		ContentValues cv = new ContentValues();
		cv.put(fieldName, value);
		update2(cv);
	}
	public final void setLong(String fieldName, long value) {
		ContentValues cv = new ContentValues();
		cv.put(fieldName, value);
		update2(cv);
	}
	public final void setString(String fieldName, String value) {
		ContentValues cv = new ContentValues();
		cv.put(fieldName, value);
		update2(cv);
	}
	public final void setBoolean(String fieldName, boolean value) {
		ContentValues cv = new ContentValues();
		cv.put(fieldName, value);
		update2(cv);
	}
	public final void setBytes(String fieldName, byte[] value) {
		ContentValues cv = new ContentValues();
		cv.put(fieldName, value);
		update2(cv);
	}

	protected final void update2(ContentValues cv) {
		SQLiteDatabase db = getDatabase();
		// If no row has this _id, for example on an unsaved object with rowId 0, zero rows are
		// updated and nothing is inserted.
		db.update(getTableName(), cv, "_id=" + rowId, null);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " (" + rowId + ")";
	}
}
