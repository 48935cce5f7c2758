/*
 * Builds the certs_public table SQL, with rows holding an email and a data BLOB; onCreate and the
 * oldV < 35 upgrade run it.
 */
package com.elnerel.PM;

import android.provider.BaseColumns;

import cert.CertBase;

public abstract class PublicCertsTable extends CertBase {
    static String publicCertsCreateSql() {
        return "CREATE TABLE certs_public (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                "email TEXT, " +
                "data BLOB)";
    }
}
