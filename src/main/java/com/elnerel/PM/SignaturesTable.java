/*
 * Builds the signatures table SQL and inserts its default row; the oldV < 16 upgrade does both
 * after dropping the old table.
 */
package com.elnerel.PM;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public abstract class SignaturesTable {
    static String signaturesCreateSql() {
        return "CREATE TABLE signatures (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                "name TEXT, text TEXT)";
    }

    /**
     * Each call adds one more row, with no check for an existing default.
     */
    static void insertDefaultSignature(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("name", "Best Regards...");
        cv.put("text", "Best Regards,\n");
        db.insert("signatures", null, cv);
    }
}
