/*
 * Helpers for adding columns during schema upgrades and for writing row ids as an SQL list.
 */
package com.elnerel.PM;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Collection;

public abstract class DbUtils {
	public static final String[] ID_COLUMNS = new String[] { BaseColumns._ID };

	static void addColumn(SQLiteDatabase db, String table, String column, String type) {
		execAddColumn(db, table, column, type);
	}

	/**
	 * table, column and type go into the SQL unquoted, so a keyword column must arrive already
	 * quoted, as with `index`.
	 */
	private static void execAddColumn(SQLiteDatabase db, String table, String column, String type) {
		db.execSQL("ALTER TABLE " + table + " ADD " + column + ' ' + type);
	}

	/**
	 * Joins ids with commas inside parentheses: [3, 7] gives (3,7), and an empty collection gives
	 * ().
	 */
	public static String toSqlList(Collection<Long> ids) {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		boolean first = true;
		for (Long id : ids) {
			if (first) first = false;
			else sb.append(',');
			sb.append(id);
		}
		sb.append(')');
		return sb.toString();
	}
}
