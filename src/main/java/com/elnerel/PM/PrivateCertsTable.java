/*
 * Builds the certs_private table SQL, with rows holding an email and a data BLOB; onCreate and the
 * oldV < 35 upgrade run it.
 */
package com.elnerel.PM;

import android.provider.BaseColumns;

import cert.CertBase;

public abstract class PrivateCertsTable extends CertBase {
    static String privateCertsCreateSql() {
        return "CREATE TABLE certs_private (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                "email TEXT, " +
                "data BLOB)";
    }
}
