/*
 * Builds the CREATE TABLE statement for accounts. MailSettingsDbHelper.onCreate runs it on a fresh
 * database, while older databases get the later columns through onUpgrade's ALTER TABLE steps;
 * `index` is backquoted because INDEX is an SQL keyword.
 */
package com.elnerel.PM;

import android.provider.BaseColumns;

public abstract class AccountsTable {
    static String accountsCreateSql() {
        return "CREATE TABLE accounts (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                "name TEXT, yourName TEXT, email TEXT,`index` INTEGER," +
                "pollFrequency INTEGER," +
                "icon BLOB," +
                "flags INTEGER," +
                "signature INTEGER," +
                "private_cert INTEGER," +
                "notifySound TEXT," +
                "bcc TEXT," +
                "replyTo TEXT," +
                "_enabled INTEGER," +
                "color INTEGER," +
                "autoMailCheck INTEGER," +
                "manualMailCheck INTEGER)";
    }
}
