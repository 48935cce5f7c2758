package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Senders whose remote images are always shown: the table trustedPeople(email) of the mail data.
 */
public class TrustedPeople {
	public static boolean isTrusted(SQLiteDatabase db, String email) {
		if (email == null) return false;
		Cursor c = db.query("trustedPeople", new String[]{"email"}, "email=? COLLATE NOCASE", new String[]{email}, null, null, null, "1");
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}
}
