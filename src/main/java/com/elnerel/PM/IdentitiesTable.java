/*
 * Builds the identities table SQL, with rows holding accountId, name, email and reply_to; onCreate
 * and the oldV < 34 upgrade both run it.
 */
package com.elnerel.PM;

import android.provider.BaseColumns;

public abstract class IdentitiesTable {
    static String identitiesCreateSql() {
        return "CREATE TABLE identities (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                "accountId INTEGER, " +
                "name TEXT, " +
                "email TEXT, " +
                "reply_to TEXT)";
    }
}
