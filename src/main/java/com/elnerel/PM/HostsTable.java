/*
 * Builds the CREATE TABLE statement for hosts. Each row carries an accountId plus host, port,
 * username, password, protocol and a checkCertificate value.
 */
package com.elnerel.PM;

import android.provider.BaseColumns;

public abstract class HostsTable {
    static String hostsCreateSql() {
        return "CREATE TABLE hosts (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                "accountId INTEGER, " +
                "host TEXT, " +
                "port INTEGER, " +
                "username TEXT, " +
                "password TEXT, " +
                "protocol TEXT," +
                "checkCertificate INTEGER)";
    }
}
