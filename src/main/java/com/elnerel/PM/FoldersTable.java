/*
 * Builds the CREATE TABLE statement for folders on a fresh database; here flags is TEXT, unlike
 * the INTEGER flags column of accounts.
 */
package com.elnerel.PM;

import android.provider.BaseColumns;

public abstract class FoldersTable {
    static String foldersCreateSql() {
        return "CREATE TABLE folders (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                "name TEXT, accountId INTEGER," +
                "parentId INTEGER," +
                "flags TEXT," +
                "notifySound TEXT," +
                "maxMessagesToSync INTEGER)";
    }
}
