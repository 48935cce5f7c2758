/*
 * Loads, caches and changes the state of one stored mail message, whose row id and packed int of
 * flags mirror its row in the messages table, with the text behind its search entry and its
 * attachments. The low byte holds the IMAP flags, and bits 16-23 hold dirty copies of those bits
 * that record local changes still to be synced. Instance flag changes reread the stored flags,
 * apply a mask inside a transaction, mark dirty bits, save, and may schedule a folder save. Static
 * helpers do the same for many messages at once, then group them by folder to post one change
 * event per folder.
 */
package com.elnerel.PM.CoreObjects;

import app.util.AppUtils;
import app.util.QuoteUtils;

import mail.FlagChange;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elnerel.PM.DbColumns;
import com.elnerel.PM.ProfiMailApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Message2 extends DbObject implements BackgroundTask.TaskQueue, Notice.Owner {
	/**
	 * Column order expected by the cursor constructor: _id at index 0, flags at index 1.
	 */
	public final static String[] idFlagsColumns = {"_id", "flags"};
	protected volatile Folder folder;
	protected volatile int flags;

	/**
	 * Maps only the low byte of the flags to IMAP flags: five system flags and three custom
	 * keywords; applyFlagSet does the reverse.
	 */
	public static FlagChange toImapFlags(int flags) {
		FlagChange f = new FlagChange();

		if ((flags & 0x01) != 0) f.add(FlagChange.FlagType.ANSWERED);
		if ((flags & 0x02) != 0) f.add(FlagChange.FlagType.DELETED);
		if ((flags & 0x04) != 0) f.add(FlagChange.FlagType.DRAFT);
		if ((flags & 0x08) != 0) f.add(FlagChange.FlagType.FLAGGED);
		if ((flags & 0x10) != 0) f.add(FlagChange.FlagType.SEEN);
		if ((flags & 0x20) != 0) f.addCustom("$Forwarded");
		if ((flags & 0x40) != 0) f.addCustom("$Hidden");
		if ((flags & 0x80) != 0) f.addCustom("$Sent");

		return f;
	}

	/**
	 * Groups the message row ids by folder, then posts one event 102 per folder and schedules that
	 * folder's save.
	 */
	public static void sendFolderUpdates(ProfiMailApp app, Collection<Message2> messages) {
		final HashMap<Folder, ListChangeListener.IdList> map = new HashMap<>();
		ListChangeListener.IdList lst;
		for(Message2 m: messages) {
			Folder folder = m.getFolder();
			lst = map.get(folder);
			if(lst == null) {
				// Each message's folder must be a Folder2, or this cast throws.
				lst = new ListChangeListener.IdList((Folder2) folder);
				map.put(folder, lst);
			}
			lst.add(m.rowId);
		}

		for(ListChangeListener.IdList l: map.values()) {
			app.postEvent(102, l);
			l.folder.scheduleSave();
		}
	}

	/**
	 * Like sendFolderUpdates, but each per-folder list holds the message objects, is posted as
	 * event 100 and is returned by folder.
	 */
	private static Map<Folder, ParentedList.Changed> sendListUpdates(ProfiMailApp app, Collection<Message2> messages) {
		final HashMap<Folder, ParentedList.Changed> map = new HashMap<>();
		ParentedList.Changed lst;
		for(Message2 m: messages) {
			Folder folder = m.getFolder();
			lst = map.get(folder);
			if(lst == null) {
				lst = new ParentedList.Changed((Folder2) folder);
				map.put(folder, lst);
			}
			lst.add(m);
		}

		for(ParentedList.Changed l: map.values()) {
			app.postEvent(100, l);
		}
		return map;
	}

	/**
	 * Sets the bits in mask to newFlags on every message and returns the change lists posted per
	 * folder, or an empty map when nothing changed. newFlags is compared with flags & mask, so it
	 * should hold only bits inside mask.
	 */
	public static Map<Folder, ParentedList.Changed> updateFlagsOfMessages(Collection<Message2> messages, int newFlags, int mask, boolean reloadFlags) {
		if(messages.isEmpty()) return Collections.emptyMap();
		final Message2 first = messages.iterator().next();
		final ProfiMailApp app = first.getApp();
		final SQLiteDatabase db = app.getDatabase();
		final ArrayList<Message2> changed = new ArrayList<>(messages.size());
		db.beginTransaction();
		try {
			if(reloadFlags) {
				// re-read current flags of all given messages in one query
				StringBuilder sb = new StringBuilder(messages.size() * 8);
				sb.append("_id IN (");
				HashMap<Long, Message2> byId = new HashMap<>(messages.size());
				for(Message2 m: messages) {
					// The first message adds no comma, so three ids 5, 9, 12 give "_id IN
					// (5,9,12)".
					if(m != first) sb.append(',');
					long id = m.rowId;
					sb.append(id);
					byId.put(id, m);
				}
				sb.append(')');
				Cursor c = db.query("messages", new String[] {"_id", "flags"}, sb.toString(), null, null, null, null);
				while(c.moveToNext()) {
					Message2 m = byId.get(c.getLong(0));
					// Rows matched by id overwrite the in-memory flags; a message with no row
					// keeps its cached flags.
					if(m != null) m.setFlags(c.getInt(1));
				}
				c.close();
			}
			for(Message2 m: messages) {
				if(m == null) throw new AssertionError("msg==NULL");
				// Only messages whose masked bits differ are updated and reported.
				if((m.flags & mask) != newFlags) {
					m.updateFlags(newFlags, mask);
					changed.add(m);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if(changed.isEmpty()) return Collections.emptyMap();
		return sendListUpdates(app, changed);
	}

	/**
	 * Removes the rows, search entries and attachment files of the messages in one transaction;
	 * the in-memory objects are left as they are.
	 */
	public static void deleteFromDb(SQLiteDatabase db, Collection<Message2> messages) {
		if(messages.size() == 1) AppUtils.logDebug("Deleting message from DB (%d)", messages.iterator().next().rowId);
		else AppUtils.logDebug("Deleting messages from DB: " + messages.size());
		StringBuilder sb = new StringBuilder();
		db.beginTransaction();
		try {
			int count = 0;
			for(Message2 msg: messages) {
				if (sb.length() == 0) sb.append('(');
				else sb.append(',');
				sb.append(msg.rowId);

				msg.deleteAttachments();

				count++;
				// Ids are deleted 500 per statement, so 1201 messages take batches of 500, 500 and
				// 201.
				if (count == 500) {
					deleteBatch(db, sb);
					count = 0;
					sb = new StringBuilder();
				}
			}
			// The remainder is flushed here; an empty collection runs no delete.
			if(count != 0) deleteBatch(db, sb);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Closes the "(id,id" list opened by the caller and deletes the search rows by docid before
	 * the message rows.
	 */
	private static void deleteBatch(SQLiteDatabase db, StringBuilder sb) {
		if(sb.length() > 0) {
			sb.append(')');
			final String idList = sb.toString();
			db.delete("search", "docid IN " + idList, null);
			db.delete("messages", "_id IN " + idList, null);
		}
	}

	private static final String[] bodyColumns = {"body"};

	/**
	 * The cursor must have _id and flags as its first two columns, as in idFlagsColumns.
	 */
	public Message2(Folder folder, Cursor cr) {
		this.folder = folder;
		rowId = cr.getLong(0);
		flags = cr.getInt(1);
	}

	protected Message2(Folder folder) {
		this.folder = folder;
	}

	/**
	 * Copies only folder, row id and flags.
	 */
	public Message2(Message2 template) {
		super();
		folder = template.folder;
		rowId = template.rowId;
		flags = template.flags;
	}

	public ProfiMailApp getApp() {
		return folder.getApp();
	}

	protected SQLiteDatabase getDatabase2() {
		return getApp().getDatabase();
	}

	/**
	 * Dirty bits sit 16 places above the low-byte flags they shadow: 0x100000 is the dirty copy of
	 * seen (0x10).
	 */
	public int getDirtyBits() {
		return (flags & 0x00ff0000) >>> 16;
	}

	/**
	 * Only adds bits and does not save; bits above 0xff would spill into the sync-state bits.
	 */
	public void setDirtyBits(int bits) {
		flags |= (bits << 16);
	}

	public int getStoredFlags() {
		return flags & ~0x00ff0000;
	}

	@Override
	protected SQLiteDatabase getDatabase() {
		return getApp().getDatabase();
	}

	/** Messages are kept in folders of accounts (Folder2), the outbox and the unified inbox included. */
	public Folder2 getFolder() {
		return (Folder2) folder;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Message2) {
			Message2 msg = (Message2)obj;
			// Two stored messages are equal by row id; if either has row id 0, the comparison
			// falls back to the parent's equals.
			if(rowId != 0 && msg.rowId != 0) return rowId == msg.rowId;
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit row id into an int by XOR of its halves, matching the id-based equals.
		if(rowId != 0) return (int)((rowId >> 32) ^ (rowId & 0xffffffffL));
		return super.hashCode();
	}

	@Override
	protected String getTableName() {
		return "messages";
	}

	public QuoteUtils.BodyText getBody() {
		Cursor c = getDatabase().query(getTableName(), bodyColumns, "_id="+rowId, null, null, null, null, "1");
		try {
			// The 0x200 bit, set by setBody for HTML bodies, tells BodyText the text is HTML. A
			// missing row or a failed read returns null.
			if (c.moveToFirst())
				return new QuoteUtils.BodyText(c.getString(0), isLocal());
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return null;
	}

	public FlagChange getFlagSet() {
		return toImapFlags(flags);
	}

	/**
	 * Returns 0 when the row is missing; getUid returns null in that case.
	 */
	public int getUidInt() {
		Cursor c = getDatabase().query("messages", uidColumns, "_id=?", new String[] {String.valueOf(rowId)}, null, null, null, "1");
		int uid = 0;
		if (c.moveToFirst()) {
			uid = c.getInt(0);
		}
		c.close();

		return uid;
	}

	public String getUid() {
		Cursor c = getDatabase().query("messages", uidColumns, "_id=?", new String[] {String.valueOf(rowId)}, null, null, null, "1");
		String uid = null;
		if (c.moveToFirst()) {
			uid = c.getString(0);
		}
		c.close();

		return uid;
	}

	/**
	 * Bits 24-25, giving a value 0 to 3.
	 */
	public int getSyncState() {
		return (flags & 0x3000000) >> 24;
	}

	public boolean hasAttachments() {
		return (flags & 0x100) != 0;
	}

	/**
	 * 0x80000000 is the sign bit, so the test is != 0 rather than > 0.
	 */
	public boolean hasBody() {
		return (flags & 0x80000000) != 0;
	}

	public boolean hasPendingAttachments() {
		return (flags & 0x1000) != 0;
	}

	public boolean isAnswered() {
		return (flags & 0x01) != 0;
	}

	public boolean isDeleted() {
		return (flags & 0x02) != 0;
	}

	public boolean isDraft() {
		return (flags & 0x04) != 0;
	}

	/** 0x4000000 marks a signed message; bits 24-25 hold the encryption level (getSyncState). */
	public boolean isSigned() {
		return (flags & 0x4000000) != 0;
	}

	public boolean isEncrypted() {
		return (flags & 0x3000000) != 0;
	}

	/** Sent from this account's side: a message in the outbox. */
	public boolean isOutgoing() {
		return folder != null && folder.isOutbox();
	}

	public boolean isOurs() {
		return isSent();
	}

	/** Changes whenever a state the message icon shows changes. */
	public int getStateHash() {
		return flags;
	}

	/** The message's running Notice; MailMessage holds one. */
	public Notice getTask() {
		return null;
	}

	public void setTask(Notice task) {}

	public void onTaskFinished(Notice task) {}

	@Override
	public BackgroundTask getCurrent() {
		return getTask();
	}

	/** Only a Notice is held; other tasks queued on the message (a header fetch) are not shown. */
	@Override
	public void add(BackgroundTask task) {
		// Non-Notice tasks are ignored, so remove reports only Notices as finished.
		if (task instanceof Notice) setTask((Notice) task);
	}

	@Override
	public void remove(BackgroundTask task) {
		if (task instanceof Notice) onTaskFinished((Notice) task);
	}

	public boolean hasAnyFlag(int mask) {
		return (flags & mask) != 0;
	}

	/** An HTML body whose remote images the viewer blocks, as MessageViewFragment decides it (flag 2048 lets them load). */
	public boolean hasBlockedImages() {
		return isLocal() && !hasAnyFlag(2048) && !isOurs() && !getApp().config.downloadExternalImages;
	}

	public boolean isForwarded() {
		return (flags & 0x20) != 0;
	}

	public boolean isHidden() {
		return (flags & 0x40) != 0;
	}

	public boolean isLocal() {
		return (flags & 0x200) != 0;
	}

	public boolean isDirtyVisible() {
		return (flags & 0x2000) != 0;
	}

	public boolean isSeen() {
		return (flags & 0x10) != 0;
	}

	public boolean isLocked() {
		return (flags & 0x4000) != 0;
	}

	public boolean isFlagged() {
		return (flags & 0x08) != 0;
	}

	public boolean isFlaggedForSync() {
		return (flags & 0x400) != 0;
	}

	public boolean isSent() {
		return (flags & 0x80) != 0;
	}

	/**
	 * Bit 0x2000 is the same bit isDirtyVisible tests; disableSync sets it.
	 */
	public boolean isSyncable() {
		return (flags & 0x2000) == 0;
	}

	/**
	 * Unlike isOutgoing, this reads folder without a null check.
	 */
	public boolean needsSync() {
		return isDraft() || folder.isSentOrOutbox();
	}

	public boolean hasType() {
		return (flags & 0x3000000) != 0;
	}

	private static final String[] uidColumns = {"uid"};

	@Override
	public void delete2() {
		// A row id of 0 means the message was never stored, so there is nothing to delete.
		// Attachment and search removal share the row delete's transaction, so all roll back
		// together.
		if(rowId == 0) return;
		final SQLiteDatabase db = getDatabase();

		db.beginTransaction();
		try {
			deleteSearchEntry();
			deleteAttachments();

			super.delete2();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Only the first call has an effect: it marks the message unsyncable and clears its server
	 * uid.
	 */
	public void disableSync() {
		if(isSyncable()) {
			setFlag(0x2000, true);
			setNull("uid");
		}
	}

	/**
	 * Hidden or deleted messages only report dirty state; others count as read or unread, and
	 * unread ones with 0x400 set mark the folder as having recent mail.
	 */
	public void addToStats(Folder2.FolderStats counters) {
		if(getDirtyBits() != 0) counters.hasDirty = true;
		if(!isHidden() && !isDeleted()) {
			if(isSeen()) counters.read++;
			else {
				counters.unread++;
				if(isFlaggedForSync()) counters.hasRecent = true;
			}
			if(isFlagged()) counters.hasStarred = true;
		}
	}

	protected void deleteSearchEntry() {
		getDatabase2().delete("search", "docid=" + rowId, null);
	}

	/**
	 * Clears all eight dirty bits and saves; logs and writes nothing when none are set.
	 */
	public void clearDirtyFlags() {
		if((flags & 0x00ff0000) == 0) {
			AppUtils.logError("resetDirtyFlags: not dirty");
			return;
		}
		flags &= ~0x00ff0000;
		saveFlags();
	}

	/**
	 * bits are low-byte positions: clearDirtyBits(0x10) clears 0x100000. It saves if any of them
	 * was set.
	 */
	public void clearDirtyBits(int bits) {
		if((getDirtyBits() & bits) == 0) {
			AppUtils.logError("resetDirtyFlags: not dirty");
			return;
		}
		flags &= ~(bits << 16);
		saveFlags();
	}

	/**
	 * Sets the has-body bit, sets or clears the HTML bit, stores the raw text, then writes a
	 * plain, lower-cased copy of it to the search row.
	 */
	public void setBody(QuoteUtils.BodyText body) {
		// 0x200: HTML body, 0x80000000: has body
		updateFlagsInDb((body.html ? 0x200 : 0) | 0x80000000, 0x80000200);
		setString("body", body.text);

		// update search data
		String body2 = body.text;
		// extract plain text from HTML
		if(body.html) body2 = htmlToText(body2);

		ContentValues cv = new ContentValues();
		// Limit to 64k symbols
		if(body2 != null && body2.length() > 65536) {
			// Cuts back to the last whitespace at or before index 65536; if none is found, p
			// reaches 0 and the search text becomes empty, stored as null.
			int p = 65536;
			while(p > 0 && !Character.isWhitespace(body2.charAt(p))) p--;
			body2 = body2.substring(0, p);
		}
		if(body2 != null) body2 = AppUtils.normalizeLower(body2);
		if(TextUtils.isEmpty(body2)) cv.putNull("body");
		else cv.put("body", body2);
		getDatabase().update("search", cv, "docid=" + rowId, null);
	}

	/**
	 * Strips tags to plain text: runs of whitespace become one space, br becomes a newline, text
	 * between head and /head is dropped, and a few entities are decoded.
	 */
	private static String htmlToText(String body2) {
		if(body2 == null) return null;
		StringBuilder sb = null;
		int pos = 0;
		int limit = body2.length();
		sb = new StringBuilder(limit);
		boolean body = false;
		// sp starts true so leading whitespace is dropped, and stays true after a space so
		// whitespace runs collapse.
		boolean sp = true;
		try {
			while (pos < limit) {
				char ch = body2.charAt(pos++);
				if (ch == '<') {
					// Reads the letters after "<" or "</" as the tag name, then skips past the
					// next ">"; a "<" not followed by a tag still skips to the next ">".
					boolean closeTag = (pos < limit && body2.charAt(pos) == '/');
					int s = closeTag ? pos + 1 : pos;
					int e = s;
					while (e < limit && Character.isLetter(body2.charAt(e))) e++;
					String tagName = body2.substring(s, e);
					while (e < limit && body2.charAt(e++) != '>') ;
					// Only br and head change the output; every other tag is removed with no text
					// put in its place.
					if (tagName.equalsIgnoreCase("br")) {
						sb.append('\n');
						sp = true;
					} else if (tagName.equalsIgnoreCase("head")) body = !closeTag;
					pos = e;
				} else if (!body) {
					if (isWhitespaceChar((int) ch)) {
						if (!sp) {
							sb.append(' ');
							sp = true;
						}
					} else if (ch == '&') {
						// Only decimal references are decoded, e.g. "&#65;" gives 'A'. "&#x41;"
						// stops at 'x' and "x41;" is kept as text. Code 0 or 65536 and up is
						// dropped.
						if (pos < limit && body2.charAt(pos) == '#') {
							pos++;
							int code = 0;
							int p = pos;
							while (true) {
								if (p >= limit) {
									pos = p;
									break;
								}
								char c = body2.charAt(p++);
								if (c == ';') {
									pos = p;
									break;
								}
								// on a non-digit, go on right after "&#"
								if (c < '0' || c > '9') break;
								code = code * 10 + (c - '0');
							}
							if (code > 0 && code < 65536) {
								char unicodeChar = (char) code;
								sb.append(unicodeChar);
								sp = isWhitespaceChar((int) unicodeChar);
							}
						} else if (pos < limit) {
							// Scans letters up to ";". "&lt;" yields '<'; unknown names such as
							// "&copy;" are dropped; letters running to the end of the text with no
							// ";" are dropped too.
							int s = pos;
							int e = s;
							boolean ent = false;
							boolean plain = false;
							while (e < limit) {
								char c = body2.charAt(e++);
								if (c == ';') {
									ent = true;
									break;
								}
								if (!Character.isLetter(c)) {
									plain = true;
									break;
								}
							}
							pos = e;
							if (ent) {
								int entCode = 0;
								String name = body2.substring(s, e - 1);
								// nbsp becomes a plain space, yet sp is set false, so a following
								// whitespace still adds another space.
								if (name.equalsIgnoreCase("lt")) entCode = '<';
								else if (name.equalsIgnoreCase("gt")) entCode = '>';
								else if (name.equalsIgnoreCase("amp")) entCode = '&';
								else if (name.equalsIgnoreCase("nbsp")) entCode = ' ';
								if (entCode != 0) {
									sb.append((char) entCode);
									sp = false;
								}
							} else if (plain) {
								// not an entity: keep '&' and go on right after it
								pos = s;
								sb.append('&');
								sp = false;
							}
						}
					} else {
						sb.append(ch);
						sp = false;
					}
				}
			}
		} catch(Throwable e) {
			// return what was converted so far
		}
		// On any throwable, the text converted so far is returned.
		return sb.toString();
	}

	private static boolean isWhitespaceChar(int code) {
		return (
			(code >= 0x1c && code <= 0x20) // file, group, record, unit separators, space
			|| (code >= 0x9 && code <=0xd) // tab, newline, vertical tab, new page, carriage return
			|| (code >= 0x2000 && code != 0x2007 && (
				code <= 0x200b // Unicode spaces, excluding Figure Space
					|| code == 0x2028 // line separator
					|| code == 0x2029 // paragraph separator
			))
			|| code == 0x3000 // Ideographic Space
		);
	}

	/**
	 * A Long is narrowed to int; any type other than String, Long or Integer throws
	 * ClassCastException.
	 */
	public void setUid(Object uid) {
		if(uid == null) setNull("uid");
		else if(uid instanceof String) setString("uid", (String)uid);
		else if(uid instanceof Long) setInt("uid", ((Long)uid).intValue());
		else setInt("uid", (Integer)uid);
	}

	/**
	 * Posts the same single-folder event 100 that sendListUpdates posts, for this message alone.
	 */
	public void notifyUpdated() {
		ArrayList<Message2> msgs = new ParentedList.Changed((Folder2) folder);
		msgs.add(this);
		ProfiMailApp m = getApp();
		m.postEvent(100, msgs);
	}

	/**
	 * Copies in memory only; nothing is saved.
	 */
	public void copyFlagsFrom(Message2 msg) {
		flags = msg.flags;
	}

	/**
	 * Returns true if any bit in mask changed; the flags are reread from the database first.
	 */
	public boolean setFlag(int mask, boolean value) {
		return updateFlagsInDb(value ? mask : 0, mask) != 0;
	}

	public int updateFlagsInDb(int newFlags, int mask) {
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			// Rereading first keeps flag changes written to the row by other code from being
			// overwritten by stale cached flags.
			refreshFlags();
			int res = updateFlags(newFlags, mask);
			db.setTransactionSuccessful();
			return res;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * If the row is missing, the cached flags stay as they are.
	 */
	private void refreshFlags() {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query("messages", DbColumns.FLAGS, "_id=?", new String[] {String.valueOf(rowId)}, null, null, null, "1");
		if (cursor.moveToFirst())
			flags = cursor.getInt(0);
		cursor.close();
	}
	/**
	 * Applies the masked change, records dirty bits, saves, and returns the changed low bits
	 * (dirty bits excluded), or 0 when nothing changed. Example: updateFlags(0x02, 0x02) widens to
	 * mask 0x42 and sets both deleted and hidden.
	 */
	private int updateFlags(int newFlags, int mask) {
		// Always update 'hidden' flag (0x40) together with 'deleted' (0x02)
		if((mask & 0x02) != 0 && (mask & 0x40) == 0) {
			mask |= 0x40;
			if((newFlags & 0x02) != 0) newFlags |= 0x40;
		}

		if((flags & mask) == newFlags) return 0;

		final boolean activeBefore = isActive();
		final int old = flags;
		applyFlagMask(newFlags, mask);
		final int updatedBits = flags ^ old;
		if(isSyncable()) {
			if(getAccount().isEditable2()) {
				// On an editable account each changed low-byte bit gets a dirty copy: marking seen
				// sets 0x100000.
				final int updateCandidateFlags = updatedBits & 0xff;
				if (updateCandidateFlags != 0) {
					flags |= (updateCandidateFlags) << 16;
					folder.setDirty(true);
				}
			} else if((updatedBits & 0x02) != 0) {
				// Otherwise only a deletion is kept as dirty: all dirty bits are cleared, then
				// 0x20000 is set if the message is now deleted.
				flags &= ~0x00ff0000;
				flags |= (flags & 0x02) << 16;
				if(getDirtyBits() != 0) folder.setDirty(true);
			}
		} else {
			flags &= ~0x00ff0000;
		}

		// The folder is resaved when 0x400 changes, when seen or flagged changes on a visible
		// message, or when hiding or deleting changes whether the message is visible.
		boolean flagsChanged = (updatedBits & 0x400) != 0 || ((updatedBits & 0x18) != 0 && isActive()) || ((updatedBits & 0x42) != 0 && isActive() != activeBefore);

		saveFlags();
		if(flagsChanged) folder.scheduleSave();

		return updatedBits;
	}

	public AttachmentList getAttachments() {
		AttachmentList list = new AttachmentList();
		Cursor c = getDatabase().query("attachments", Attachment.COLUMNS, "msgId=?", new String[] {String.valueOf(rowId)}, null, null, null);
		while(c.moveToNext()) {
			Attachment a = new Attachment(this);
			a.rowId = c.getLong(0);
			a.flags = c.getInt(1);
			a.fileName = c.getString(2);
			a.mimeType = c.getString(3);
			a.size = c.getInt(4);
			a.contentId = c.getString(5);
			// Column indexes follow the order of Attachment.COLUMNS.
			a.storage = (byte)c.getInt(6);
			a.partId = c.getInt(7);
			list.add(a);
		}
		c.close();
		return list;
	}

	public void deleteAttachments() {
		// Skips the query unless 0x100 or 0x1000 is set. Files are deleted before their rows.
		if(!hasAttachments() && !hasPendingAttachments()) return;
		SQLiteDatabase db = getDatabase2();
		db.beginTransaction();
		try {
			AttachmentList atts = getAttachments();
			if(!atts.isEmpty()) {
				ArrayList<Attachment> files = atts.getAll();
				for(Attachment f: files) f.deleteFile();
				db.delete("attachments", "msgId=" + rowId, null);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void clearBody() {
		setNull("body");
		// Integer.MIN_VALUE is 0x80000000, the has-body bit.
		setFlag(Integer.MIN_VALUE, false);

		ContentValues cv = new ContentValues();
		cv.putNull("body");
		getDatabase().update("search", cv, "docid=" + rowId, null);
	}

	/**
	 * Changes memory only: no reread, dirty bits or save.
	 */
	public void setFlagBits(int bits, boolean value) {
		applyFlagMask(value ? bits : 0, bits);
	}

	/**
	 * mask is the new values and maskBits the bits to replace. Example: flags 0x13 with (0x08,
	 * 0x18) gives 0x0B and returns 0x18.
	 */
	public int applyFlagMask(int mask, int maskBits) {
		final int old = flags;
		// Clear mask bits
		flags &= ~maskBits;
		// Set flag bits
		flags |= mask;
		int updatedBits = flags ^ old;
		return updatedBits;
	}

	/**
	 * Takes server flags into the low byte and returns the bits changed. Custom keywords count
	 * only where validFlagMask allows them.
	 */
	public int applyFlagSet(FlagChange flags, int validFlagMask, boolean saveToDb) {
		int m = 0;
		if(flags.has(FlagChange.FlagType.ANSWERED)) m |= 0x01;
		if(flags.has(FlagChange.FlagType.DELETED)) m |= 0x02;
		if(flags.has(FlagChange.FlagType.DRAFT)) m |= 0x04;
		if(flags.has(FlagChange.FlagType.FLAGGED)) m |= 0x08;
		if(flags.has(FlagChange.FlagType.SEEN)) m |= 0x10;
		if((validFlagMask & 0x20) != 0 && flags.hasCustom("$Forwarded")) m |= 0x20;
		if((validFlagMask & 0x40) != 0 && flags.hasCustom("$Hidden")) m |= 0x40;
		if((validFlagMask & 0x80) != 0 && flags.hasCustom("$Sent")) m |= 0x80;

		SQLiteDatabase db = null;
		if(saveToDb && isSaved()) {
			db = getDatabase();
			db.beginTransaction();
			refreshFlags();
		}

		try {
			// Bits outside validFlagMask keep their current values.
			int mask = (this.flags & ~validFlagMask) | (m & validFlagMask);
			// Bits with a pending dirty copy are excluded, so a local seen change not yet synced
			// is not overwritten by the server's seen state.
			int re = (mask ^ this.flags) & ~getDirtyBits();
			if(re != 0) {
				// When deleted changes and no longer matches hidden, hidden is toggled to match
				// and its dirty bit 0x400000 is set.
				this.flags ^= re;
				// If hidden/deleted flag change, activate 'hidden changed' dirty bit
				if((re & 0x02) != 0 && isDeleted() != isHidden()) {
					this.flags |= 0x400000;
					re |= 0x40;
					this.flags ^= 0x40;
				}

				// Saves whenever the row exists; saveToDb only decides whether the flags are
				// reread and a transaction is used.
				if(isSaved()) saveFlags();
			}
			if(db != null) db.setTransactionSuccessful();
			return re;
		} finally {
			if(db != null) db.endTransaction();
		}
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void saveFlags() {
		setInt("flags", flags);
	}

	private boolean isActive() {
		return !isHidden() && !isDeleted();
	}

	/**
	 * Splits on single spaces and keeps empty pieces: "a  b" gives "a", "", "b"; a trailing space
	 * adds none, and "" gives an empty array.
	 */
	public static String[] splitWords(String s) {
		if(s == null) return null;
		int l = s.length();
		int n = 0;
		// First pass counts the pieces so the array can be sized exactly.
		for(int i = 0; i < l; n++) {
			i = s.indexOf(' ', i);
			if(i == -1) i = l;
			i++;
		}
		String[] re = new String[n];
		n = 0;
		for(int pos = 0; pos < l; n++) {
			int p2 = s.indexOf(' ', pos);
			if(p2 == -1) p2 = l;
			re[n] = s.substring(pos, p2);
			pos = p2 + 1;
		}
		return re;
	}

	/** The message's account; an outbox message's is the account it is sent from. */
	public AbstractFolder getAccount() {
		// An outbox message takes the account found for it in the outbox, falling back to the
		// folder's account when none is found.
		Object a = folder.isOutbox() ? ((AccountFolder) folder).findPosition(this).first : null;
		return a != null ? (Account) a : folder.getAccount();
	}

	/**
	 * Splits attachments by whether they have a content id: those with one go to inlineFiles, the
	 * rest to files.
	 */
	public static class AttachmentList {
		public final Attachment.AttachmentList files = new Attachment.AttachmentList();
		public final Attachment.AttachmentList inlineFiles = new Attachment.AttachmentList();

		public void add(Attachment a) {
			if(a.hasContentId()) inlineFiles.add(a);
			else files.add(a);
		}

		public Attachment.AttachmentList getAll() {
			return select(true, true);
		}

		public Attachment.AttachmentList select(boolean includeFiles, boolean includeInline) {
			Attachment.AttachmentList sel = new Attachment.AttachmentList();
			if(includeFiles) sel.addAll(files);
			if(includeInline) sel.addAll(inlineFiles);
			return sel;
		}

		/**
		 * Pass 0 reads files and pass 1 inline files, each only when asked for.
		 */
		public Attachment.AttachmentList selectAvailable(boolean selectFiles, boolean selectInline) {
			Attachment.AttachmentList res = new Attachment.AttachmentList();
			for(int pass = 0; pass < 2; pass++) {
				if(pass == 0 ? !selectFiles : !selectInline) continue;
				ArrayList<Attachment> src = pass == 0 ? files : inlineFiles;
				for (Attachment a : src) {
					// storage 0 is always taken; storage 1 only when its file is missing
					switch(a.storage) {
					case 0:
						res.add(a);
						break;
					case 1: {
						File f = a.getStorageFile();
						// A storage-1 attachment is taken only when it has a storage file that
						// does not exist; other storage values are never taken.
						if (f != null && !f.exists()) res.add(a);
						break;
						}
					default:
						break;
					}
				}
			}
			return res;
		}

		/**
		 * Searches only inline attachments, matching the content id exactly.
		 */
		public Attachment findByName(String name) {
			for(Attachment a: inlineFiles) {
				if(a.contentId.equals(name)) return a;
			}
			return null;
		}

		public boolean isEmpty() {
			return files.isEmpty() && inlineFiles.isEmpty();
		}
	}

}
