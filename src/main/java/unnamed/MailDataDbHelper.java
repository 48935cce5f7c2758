package unnamed;

import android.database.sqlite.SQLiteDatabase;

import com.elnerel.PM.DbHelper;
import com.elnerel.PM.MetadataTable;
import com.elnerel.PM.ProfiMailApp;

/**
 * MailData.db: messages with their full-text index, per-folder sync data, attachments, widgets
 * and trusted senders. Folders, identities and certificates live in MailSettings.db. The
 * database is created with the settings database's uuid, so a data file left over from another
 * settings database is recognised and dropped.
 */
public class MailDataDbHelper extends DbHelper {
	private final long uuid;

	/**
	 * path is absolute: internal databases/MailData.db or the external one beside the app's files.
	 */
	public MailDataDbHelper(ProfiMailApp app, String path, long uuid) {
		super(app, path, 1);
		this.uuid = uuid;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// messages.flags bits: 1 answered, 2 deleted, 4 draft, 8 flagged, 16 seen, 32 forwarded,
		// 64 hidden, 128 sent, 256 attachments, 1024 new, 4096 inline parts, 8192 local only;
		// bits 16-23 mark locally changed copies of bits 0-7. uid is an IMAP UID or a POP3 UIDL.
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, folderId INTEGER, uid TEXT, flags INTEGER,"
				+ " flags2 INTEGER, date INTEGER, size INTEGER, msgId TEXT, `references` TEXT, subject TEXT,"
				+ " `from` TEXT, `to` TEXT, cc TEXT, bcc TEXT, replyTo TEXT, body TEXT, searchVersion INTEGER)");
		db.execSQL("CREATE INDEX messages_folder ON messages(folderId, uid)");
		db.execSQL("CREATE INDEX messages_msgid ON messages(msgId)");
		// docid is messages._id
		db.execSQL("CREATE VIRTUAL TABLE search USING fts4(subject, addresses, body)");
		// _id is folders._id of the settings database; serverUid is the IMAP UIDVALIDITY.
		db.execSQL("CREATE TABLE folderData (_id INTEGER PRIMARY KEY, serverUid INTEGER, statsRead INTEGER,"
				+ " statsUnread INTEGER, statsRecent INTEGER, statsStarred INTEGER, expanded INTEGER, lastSyncTime INTEGER)");
		// storage 0 keeps the bytes in data, 1 an external file.
		db.execSQL("CREATE TABLE attachments (_id INTEGER PRIMARY KEY, msgId INTEGER, flags INTEGER, partId TEXT, fileName TEXT,"
				+ " mimeType TEXT, size INTEGER, contentId TEXT, storage INTEGER, data BLOB, thumbnail BLOB)");
		db.execSQL("CREATE INDEX attachments_msg ON attachments(msgId)");
		// _id is the app widget id.
		db.execSQL("CREATE TABLE widgets (_id INTEGER PRIMARY KEY, name TEXT, folders TEXT, flags INTEGER)");
		db.execSQL("CREATE TABLE trustedPeople (_id INTEGER PRIMARY KEY, email TEXT)");
		MetadataTable.insertMetadata(db, uuid);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		// Version 1 is the first version of this database.
	}
}
