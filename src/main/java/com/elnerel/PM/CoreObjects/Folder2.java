/*
 * Folder2 keeps one mail folder's local record: its row in the settings database, its message
 * counts in the account database, and its queue of background work. The cursor constructor and
 * readRow fill the fields, a space-separated flags string carries the boolean and coded settings,
 * and buildFlags writes that string back. Message counts are rebuilt from the messages table into
 * a FolderStats object and written to folderData through mergeStats or loadStats. The folder holds
 * one current task and can park a sync behind it; add and remove move tasks between these two
 * slots and post events when progress starts or ends. Nested classes provide the folder settings
 * dialog, the tree row view, a file picker that starts an import, and the folder's action menu.
 */
package com.elnerel.PM.CoreObjects;

import app.actionbar.ActionItemBar;
import app.actions.Dialogs;
import app.actions.MoveToFolderAction;
import app.base.BaseApplication;
import app.base.Utils;
import mail.imap.ImapFolder;
import mail.MailException;
import mail.MailStore;
import app.task.ConnectionWorker;
import app.task.FlagUpdateTask;
import app.task.FolderDeleteTask;
import app.task.FolderOpenTask;
import app.task.MailTask;
import app.task.MailboxImportTask;
import app.task.SyncFolderTask;
import app.task.TimedTask;
import app.task.UploadTask;
import app.cert.ListItem;
import com.elnerel.PM.R;
import app.util.AppUtils;

import com.elnerel.PM.DbUtils;
import com.elnerel.PM.DbColumns;
import com.elnerel.PM.Fragment.BaseFragment2;
import com.elnerel.PM.Fragment.FolderTreeFragment;
import com.elnerel.PM.Fragment.FragmentDialog;
import com.elnerel.PM.Preferences.ListPref;
import com.elnerel.PM.Preferences.PrefFragment;
import com.elnerel.PM.Preferences.RingtonePref;
import com.elnerel.PM.ProfiMailApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Sorting by compareTo puts folders with a special type first, by code, and plain folders after
 * them, because code 0 counts as 99; folders with the same type are ordered by name, ignoring
 * case.
 */
public class Folder2 extends Folder implements Comparable {
	// indexed by special folder type
	private static final String[] FOLDER_NAME_PATTERNS = {null, "inbox", "draft.*", "sent.*", "trash", "(spam|junk).*", "starred", "important"};
	/**
	 * Indexed by special type code in getName, resolveSpecialType and the type chooser;
	 * resolveSpecialType skips the name check for any code whose entry is 0.
	 */
	public static final int[] FOLDER_NAME_RES = {2131820759, 0, 2131820756, 2131820761, 2131820763, 2131820762, 2131820757, 2131820758, 2131820760, 2131820755};
	/**
	 * The cursor constructor reads by position from this order: 1 is _id, 2 name, 3 flags, 4
	 * maxMessagesToSync and 5 notifySound; it does not read 0 or 6.
	 */
	public static final String[] FOLDER_COLUMNS = {"parentId", "_id", "name", "flags", "maxMessagesToSync", "notifySound", "accountId"};
	/**
	 * readRow reads positions 0 to 6 in this order; it does not read _id at position 7.
	 */
	public static final String[] STATS_COLUMNS = {"serverUid", "statsRead", "statsUnread", "statsRecent", "statsStarred", "expanded", "lastSyncTime", "_id"};
	/**
	 * Message-count choices for the sync limit list; a selected index below 6 stores the entry
	 * directly, and 0 is shown as a label followed by "(25000)".
	 */
	private static final int[] SYNC_INTERVALS = {0, 5000, 2000, 1000, 500, 100};
	/**
	 * Day choices, stored in maxMessagesToSync as a negative number; for example list index 7
	 * gives 7 - 6 = 1, so DAY_OPTIONS[1] = 10 is stored as -10.
	 */
	private static final int[] DAY_OPTIONS = {5, 10, 15, 30, 60, 180, 365};
	/**
	 * Parallel to DAY_OPTIONS: a nonzero entry appends a label in parentheses to that day choice,
	 * so only the 30, 60, 180 and 365 day entries carry one.
	 */
	private static final int[] SPECIAL_LABEL_RES = {0, 0, 0, 2131821021, 2131821199, 2131820781, 2131821022};

	public boolean expanded;
	public int serverUid;
	/**
	 * The current task; pendingTask holds a SyncFolderTask that add parked when another task
	 * arrived, and remove promotes it back once the current slot is empty.
	 */
	private volatile BackgroundTask task;
	private volatile SyncFolderTask pendingTask;
	/**
	 * Seconds from AppUtils.currentTimeSeconds; 0 means no sync is recorded, and the row view
	 * multiplies by 1000 to format it.
	 */
	private volatile int lastSyncTime;
	/**
	 * loadStats and mergeStats swap in a new object, while setDirty and readRow write into the
	 * current one.
	 */
	private volatile FolderStats stats = new FolderStats();
	/**
	 * A positive value is a message count, a negative value -n means n days, and 0 is the choice
	 * labelled with 25000.
	 */
	public int maxMessagesToSync = 500;
	public final AbstractFolder account;
	public Folder parent;
	private String name;
	public boolean hasSubFolders;
	public boolean aggregated;
	public boolean noMessages;
	/**
	 * 0 when enabled, 1 from the "disabled" flag, 2 from "disabledHierarchy"; the row view picks
	 * its status icon from this value.
	 */
	public byte disabled;
	public boolean nonSynced;
	public String ewsId;
	/**
	 * 0 for a plain folder; isInbox, isDrafts, isSent and isOutbox test for 1, 2, 3 and 8.
	 */
	public byte specialType;
	/**
	 * null inherits the account's sound, an empty string means no sound, and any other value is
	 * URI text (see getNotifyUri).
	 */
	public String notifySound;

	public Folder2(AbstractFolder account, Folder parent) {
		this.account = account;
		this.parent = parent;
	}

	/**
	 * Expects a cursor over FOLDER_COLUMNS; the stats fields stay at their defaults until readRow
	 * is given a folderData cursor.
	 */
	public Folder2(AbstractFolder account, Folder parent, Cursor cursor) {
		this(account, parent);
		rowId = cursor.getLong(1);
		name = cursor.getString(2);
		String flagsStr = cursor.getString(3);

		if (!TextUtils.isEmpty(flagsStr)) {
			// Tokens are bare keys or key=value pairs; for example "subFolders specialFolder=3 "
			// sets hasSubFolders and specialType 3, and the trailing space buildFlags writes
			// yields no empty token because split drops trailing empty strings.
			for (String flag : flagsStr.split(" ")) {
				String value = null;
				int idx = flag.indexOf('=');
				if (idx != -1) {
					value = flag.substring(idx + 1);
					flag = flag.substring(0, idx);
				}
				// Unknown keys are ignored here, and buildFlags writes only the keys it knows, so
				// an unknown key does not survive the next flag save.
				switch (flag) {
					case "subFolders":
						hasSubFolders = true;
						break;
					case "specialFolder":
						// A missing value (null) or a non-numeric one throws
						// NumberFormatException, which leaves specialType at 0.
						try {
							specialType = (byte) Integer.valueOf(value).intValue();
						} catch (NumberFormatException e) {
						}
						break;
					case "aggregated":
						aggregated = true;
						break;
					case "noMessages":
						noMessages = true;
						break;
					case "ewsId":
						// buildFlags writes the value URI-encoded so that it cannot contain the
						// space that separates tokens.
						ewsId = Uri.decode(value);
						break;
					case "nonSynced":
						nonSynced = true;
						break;
					case "disabled":
						disabled = 1;
						break;
					case "disabledHierarchy":
						disabled = 2;
						break;
				}
			}
		}
		maxMessagesToSync = cursor.getInt(4);
		notifySound = cursor.getString(5);
	}

	/**
	 * Reads only the flags column and reuses one Message2 to add each row to fresh counts. Unlike
	 * mergeStats it saves and posts event 2 even when nothing changed. updateStats(null) runs it
	 * on a background thread.
	 */
	private void loadStats() {
		FolderStats stats = new FolderStats();
		Message2 msg = new Message2(this);
		String sql = "folderId=?";
		Cursor q = getDb().query("messages", DbColumns.FLAGS, sql, new String[]{String.valueOf(rowId)}, null, null, null);
		while (q.moveToNext()) {
			msg.flags = q.getInt(0);
			msg.addToStats(stats);
		}
		q.close();
		this.stats = stats;
		saveStats();
		getApp().postEvent(2, this);
	}

	/**
	 * Closes the cursor once every row is read, so callers must not use it afterwards.
	 */
	private Collection readMessages(Cursor q) {
		Collection msgs = new ArrayList(q.getCount());
		while (q.moveToNext())
			msgs.add(new Message2(this, q));
		q.close();
		return msgs;
	}

	/**
	 * The compare and the assignment share the lock so that only a real change posts event 8 (3000
	 * ms later) and writes the row; the database write happens outside the lock.
	 */
	private void setLastSyncTime(int time) {
		synchronized (this) {
			if (lastSyncTime == time)
				return;
			lastSyncTime = time;
			getApp().postEventDelayed(8, this, 3000);
		}
		ContentValues vals = new ContentValues();
		vals.put("lastSyncTime", lastSyncTime);
		updateFolderRow(vals);
	}

	private void updateFolderRow(ContentValues vals) {
		// An update only: if no folderData row exists yet nothing is written, whereas saveStats
		// inserts the row.
		getDb().update("folderData", vals, "_id=" + rowId, null);
	}

	/**
	 * Codes 0, 6 and 7 may be held by any number of folders; for any other code applyType takes
	 * the type away from its previous holder, and resolveSpecialType skips a code another folder
	 * already holds.
	 */
	private static boolean isPlainTypeCode(byte code) {
		switch (code) {
			case 0:
			case 6:
			case 7:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Layer 0 shows level 1 for a non-synced folder and 0 otherwise; layer 1 takes the special
	 * type code as its level.
	 */
	public static Drawable createFolderIcon(Context ctx, boolean nonSynced, byte specialType) {
		LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(ctx, 2131165400);
		((LevelListDrawable) drawable.getDrawable(0)).setLevel(nonSynced ? 1 : 0);
		((LevelListDrawable) drawable.getDrawable(1)).setLevel(specialType);
		return drawable;
	}

	public boolean usesDefaultName() {
		// A null name means getName shows the default name for the special type instead.
		return name == null;
	}

	public boolean isNonSynced() {
		return nonSynced;
	}

	public boolean isOutbox() {
		return specialType == 8;
	}

	@Override
	public void detach() {
		// Cancels this folder's own tasks first; the account is refreshed as well only when its
		// current worker is a ConnectionWorker waiting to disconnect.
		refresh();
		BackgroundTask cur = account.getCurrent();
		if (cur instanceof ConnectionWorker && ((ConnectionWorker) cur).hasPendingDisconnect())
			account.refresh();
	}

	public boolean isSent() {
		return specialType == 3;
	}

	@Override
	public AbstractFolder getAccount() {
		return account;
	}

	public boolean isSynced() {
		return !nonSynced;
	}

	@Override
	public synchronized mail.Folder resolveSource(MailStore store) throws MailException {
		if (source == null)
			source = parent.resolveSource(store).getSubfolder(getName());
		return source;
	}

	public boolean isEnabled() {
		return disabled == 0;
	}

	@Override
	public String getName() {
		// For example, with name null and specialType 3 this returns the string at
		// FOLDER_NAME_RES[3].
		return name == null ? getApp().getString(FOLDER_NAME_RES[specialType]) : name;
	}

	public Collection loadMailMessages(boolean sorted) {
		String order = sorted ? getApp().config.getOrderBy() : null;
		// Loads full message rows; the order comes from the config only when sorted is true,
		// otherwise the database order is kept.
		Cursor q = getDb().query("messages", MailMessage.allColumns, "folderId=?", new String[]{String.valueOf(rowId)}, null, null, order);
		Collection msgs = new ArrayList(q.getCount());
		try {
			while (q.moveToNext())
				msgs.add(new MailMessage(this, q));
		} finally {
			q.close();
		}
		return msgs;
	}

	@Override
	public Folder getParentFolder() {
		return parent;
	}

	public Collection loadMessages() {
		String sql = "folderId=?";
		// Only id and flags are loaded; each call also recomputes the counts through updateStats,
		// which saves them and posts an event if they changed.
		Cursor q = getDb().query("messages", Message2.idFlagsColumns, sql, new String[]{String.valueOf(rowId)}, null, null, null);
		Collection msgs = readMessages(q);
		updateStats(msgs);
		return msgs;
	}

	public synchronized void mergeStats(FolderStats _stats) {
		// sameAs ignores hasDirty, so equal counts copy only the dirty flag, with no save or
		// event; different counts replace the object, save it and post event 2.
		if (stats.sameAs(_stats)) {
			stats.hasDirty = _stats.hasDirty;
		} else {
			stats = _stats;
			saveStats();
			getApp().postEvent(2, this);
		}
	}

	@Override
	public boolean isProgress() {
		// True while a MailTask is current or any sync is parked; add and remove compare this
		// value before and after to post events 42 and 43.
		return task instanceof MailTask || pendingTask != null;
	}

	/** The folder is being checked: its sync runs or is parked. Other work, such as a flag push, gives way to a check. */
	@Override
	public boolean isExpandable() {
		return task instanceof SyncFolderTask || pendingTask != null;
	}

	public void checkOnServer() {
		// A one-off MailTask, with no title, queued on the account; its work casts the store
		// folder to ImapFolder and calls check.
		MailTask checkTask = new MailTask(getAccount(), this) {
			@Override
			protected boolean runWork(MailStore store) throws MailException {
				((ImapFolder) getStore(store)).check();
				return true;
			}

			@Override
			public CharSequence getTitle() {
				return null;
			}
		};
		account.enqueue(checkTask);
	}

	/**
	 * Collects the messages for which isSyncable is true, deletes them from the database, posts
	 * their ids as event 102 and schedules a rebuild of the counts; nothing happens if none
	 * qualify.
	 */
	public void queueUploads() {
		Collection<Message2> messages = loadMessages();
		Collection dirty = new ArrayList<>(messages.size());
		for (Message2 m : messages) {
			if (m.isSyncable())
				dirty.add(m);
		}
		if (!dirty.isEmpty()) {
			ListChangeListener.IdList m = new ListChangeListener.IdList(this, dirty);
			Message2.deleteFromDb(getDb(), dirty);
			getApp().postEvent(102, m);
			scheduleSave();
		}
	}

	public void deleteWithTransaction() {
		SQLiteDatabase db = getDatabase();
		// removeChildren and delete2 share one transaction on the settings database; event 4 is
		// posted only after the transaction is marked successful.
		db.beginTransaction();
		try {
			removeChildren();
			delete2();
			db.setTransactionSuccessful();
			getApp().postEvent(4, this);
		} finally {
			db.endTransaction();
		}
	}

	public void saveName() {
		setString("name", name);
	}

	public void scheduleSave() {
		// Event 1, 500 ms later, is handled by notifyChanged, which rebuilds the counts on a
		// background thread.
		getApp().postEventDelayed(1, this, 500);
	}

	/** Event 1, posted by scheduleSave: the folder's counts are worked out again and stored. */
	@Override
	public void notifyChanged(Object arg) {
		updateStats(null);
	}

	public void saveToDb(long accountId) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("accountId", accountId);
		// parentId is 0 when the parent is not a Folder2, that is, a folder directly under the
		// account.
		values.put("parentId", parent instanceof Folder2 ? ((Folder2) parent).rowId : 0L);

		values.put("flags", buildFlags());
		values.put("maxMessagesToSync", maxMessagesToSync);
		values.put("notifySound", notifySound);
		// A rowId of 0 means the folder has never been saved, so it is inserted and keeps the new
		// id; otherwise the existing row is updated.
		if (rowId == 0L)
			rowId = getDatabase().insert(getTableName(), null, values);
		else
			update2(values);
	}

	/**
	 * Also clears lastSyncTime in memory and in the row directly, skipping setLastSyncTime and
	 * therefore its event 8.
	 */
	public synchronized void setServerUid(int uid) {
		serverUid = uid;
		lastSyncTime = 0;
		ContentValues vals = new ContentValues();
		vals.put("serverUid", serverUid);
		vals.put("lastSyncTime", 0);
		updateFolderRow(vals);
	}

	/**
	 * hasDirty is not stored. The update falls back to an insert keyed by rowId when no folderData
	 * row exists yet, and an SQLiteException is printed rather than thrown.
	 */
	protected void saveStats() {
		ContentValues vals = new ContentValues();
		vals.put("statsRead", stats.read);
		vals.put("statsUnread", stats.unread);
		vals.put("statsRecent", stats.hasRecent ? 1 : 0);
		vals.put("statsStarred", stats.hasStarred ? 1 : 0);
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			if (db.update("folderData", vals, "_id=?", new String[]{String.valueOf(rowId)}) == 0) {
				vals.put("_id", rowId);
				db.insert("folderData", null, vals);
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void setCache(mail.Folder f) {
		source = f;
	}

	public void setExpanded2(boolean value) {
		// The row is written only when the value actually changes.
		if (expanded != value) {
			expanded = value;
			ContentValues vals = new ContentValues();
			vals.put("expanded", expanded);
			updateFolderRow(vals);
		}
	}

	public void setDirty(boolean dirty) {
		stats.hasDirty = dirty;
	}

	public void setNameValue(String name) {
		this.name = name;
	}

	public boolean isSentOrOutbox() {
		byte type = specialType;
		// Matches the codes that isDrafts, isSent and isOutbox test: 2, 3 and 8.
		return type == 2 || type == 3 || type == 8;
	}

	public void uploadFolder() {
		ProfiMailApp app = getApp();
		AbstractFolder account = getAccount();
		// A low-bandwidth account skips the flag upload unless flag sync is enabled, and nothing
		// happens unless the stats say some message is dirty.
		if ((!account.isLowBandwidth() || app.config.isFlagSyncEnabled()) && isDirty()) {
			Collection<Message2> messages = loadDirtyMessages();
			if (messages != null) {
				// In a synced folder the task is added locally first, which may park a running
				// sync, and then queued on the account; a non-synced folder instead logs the error
				// and clears every message's dirty flags.
				if (isSynced()) {
					FlagUpdateTask.TrashFlagUpdateTask task = new FlagUpdateTask.TrashFlagUpdateTask(this, messages);
					add(task);
					account.enqueue(task);
					return;
				}
				AppUtils.logError("Folder can't contain dirty messages: " + getName());
				for (Message2 m : messages) {
					m.clearDirtyFlags();
				}
			}
		}
	}

	@Override
	public BackgroundTask getCurrent() {
		return task;
	}

	public void saveFlags() {
		setString("flags", buildFlags());
	}

	@Override
	public void remove(BackgroundTask t) {
		// Records the progress state before the change so that event 43 fires only on the step
		// from busy to idle; event 16 is posted every time.
		boolean wasProgress = isProgress();
		if (task == t)
			task = null;
		else if (pendingTask == t)
			pendingTask = null;
		// For example, if a flag task ran over a parked sync, removing the flag task makes the
		// sync current again, isProgress stays true, and no event 43 is posted.
		if (task == null && pendingTask != null) {
			task = pendingTask;
			pendingTask = null;
		}
		ProfiMailApp app = getApp();
		app.postEvent(16, this);
		if (wasProgress && !isProgress())
			app.postEvent(43, this);
	}

	public void updateLastSyncTime() {
		setLastSyncTime(AppUtils.currentTimeSeconds());
	}

	@Override
	public void add(BackgroundTask t) {
		// A running SyncFolderTask is parked, replacing any sync already parked; any other running
		// task is cancelled.
		if (task != null) {
			if (task instanceof SyncFolderTask) {
				pendingTask = (SyncFolderTask) task;
			} else {
				task.cancel();
			}
		}
		task = t;
		ProfiMailApp app = getApp();
		// Event 42 marks the start of progress, so it is skipped when a parked sync already counts
		// as progress.
		if (task instanceof MailTask && pendingTask == null)
			app.postEvent(42, this);
		app.postEvent(16, this);
	}

	public void saveParent() {
		setLong("parentId", parent instanceof Folder2 ? ((Folder2) parent).rowId : 0L);
	}

	@Override
	public int compareTo(Object o) {
		// Throws ClassCastException for anything that is not a Folder2.
		Folder2 other = (Folder2) o;
		byte type = specialType;
		byte otherType = other.specialType;
		if (type != otherType)
			return Integer.compare(type == 0 ? 99 : (int) type, otherType == 0 ? 99 : (int) otherType);
		return getName().compareToIgnoreCase(other.getName());
	}

	@Override
	public synchronized void delete2() {
		AppUtils.logDebug("Removing folder " + getName());
		// A folder with rowId 0 was never stored, so it is only unlinked from its parent; messages
		// and the folderData row are removed before the folder row itself.
		if (rowId != 0) {
			clearMessages();
			getDb().delete("folderData", "_id=" + rowId, null);
			super.delete2();
		}
		parent.children.remove(this);
		// The parent's children becomes null rather than an empty list when its last child goes.
		if (parent.children.isEmpty())
			parent.children = null;
	}

	@Override
	protected SQLiteDatabase getDatabase() {
		// Folder rows live in the settings database, while messages and folderData are read
		// through getDb from the account's database.
		return getApp().getSettingsDatabase();
	}

	public void startSync() {
		startUploadSearch(false);
	}

	@Override
	protected String getTableName() {
		return "folders";
	}

	/**
	 * The inverse of the parsing in the cursor constructor; each token ends with a space, and the
	 * string is empty when no flag is set.
	 */
	public String buildFlags() {
		StringBuilder flags = new StringBuilder();
		if (hasSubFolders)
			flags.append("subFolders").append(' ');
		if (aggregated)
			flags.append("aggregated").append(' ');
		if (noMessages)
			flags.append("noMessages").append(' ');
		if (nonSynced)
			flags.append("nonSynced").append(' ');
		if (specialType != 0)
			flags.append("specialFolder").append('=').append(specialType).append(' ');
		if (ewsId != null)
			flags.append("ewsId").append('=').append(Uri.encode(ewsId)).append(' ');
		if (disabled == 1)
			flags.append("disabled").append(' ');
		else if (disabled == 2)
			flags.append("disabledHierarchy").append(' ');
		return flags.toString();
	}

	public void startUploadSearch(boolean force) {
		// Does nothing when account.hasSubFolders() is false or the app is offline.
		if (!account.hasSubFolders())
			return;
		if (getApp().config.offline)
			return;

		new app.util.BackgroundTask("Search msgs to upload") {
			boolean sawOutbox;
			boolean sawSent;
			final ProfiMailApp app = Folder2.this.getApp();
			final Collection found = new ArrayList();

			@Override
			protected void doInBackground2() {
				Collection<Message2> messages = Folder2.this.loadMessages();
				for (Message2 m : messages) {
					// Only messages that are both dirty-visible and locked are considered. Drafts
					// need draft upload enabled or force; other messages are skipped if they are
					// not sent, or if saving sent mail is disabled and force is off.
					if (m.isDirtyVisible() && m.isLocked()) {
						if (m.isDraft()) {
							if (!app.config.isDraftUploadEnabled() && !force)
								continue;
							sawOutbox = true;
						} else {
							if (!m.isSent() || !Folder2.this.account.isSaveSentEnabled() && !force)
								continue;
							sawSent = true;
						}
						found.add(m);
					}
				}
			}

			@Override
			protected void onPostExecute() {
				// The resource starts from whether drafts were seen and whether this is the drafts
				// folder; a sent message overrides it only when this is the sent folder. With both
				// kinds found in the sent folder, the sent resource wins.
				if (!found.isEmpty()) {
					int resource;
					if (sawOutbox) {
						app.cancelNotification(2131821215);
						if (Folder2.this.isDrafts())
							resource = 2131821214;
						else
							resource = 2131821213;
					} else {
						resource = 2131821213;
					}

					if (sawSent) {
						app.cancelNotification(2131821216);
						if (Folder2.this.isSent())
							resource = 2131821216;
					}
					UploadTask uploadTask = new UploadTask(Folder2.this, found, resource);
					Folder2.this.account.enqueue(uploadTask);
				}
			}
		}.execute2();
	}

	public void updateStats(Collection msgs) {
		// Given a list, the counts are computed at once and merged; with null they are rebuilt
		// from the database on a background thread.
		if (msgs != null) {
			FolderStats st = new FolderStats();
			for (Message2 m : (Collection<Message2>) msgs)
				m.addToStats(st);
			mergeStats(st);
			return;
		}
		AppUtils.runInBackgroundNamed(() -> loadStats(), "Build statistics");
	}

	public boolean hasMessageUid(Object uid) {
		// Limits the query to one row and compares uid through its toString text; the cursor is
		// closed even when the count throws.
		Cursor q = getDb().query("messages", DbUtils.ID_COLUMNS, "folderId=? AND uid=?", new String[]{String.valueOf(rowId), uid.toString()}, null, null, null, "1");
		try {
			return q.getCount() > 0;
		} finally {
			q.close();
		}
	}

	public synchronized Collection loadDirtyMessages() {
		// A message is dirty when its flags have any bit of mask 16711680 set and bit 8192 clear.
		// An empty result clears the dirty flag and returns null, which uploadFolder checks for.
		String sql = "folderId=? AND (flags & 16711680) != 0 AND (flags & 8192) == 0";
		Cursor q = getDb().query("messages", Message2.idFlagsColumns, sql, new String[]{String.valueOf(rowId)}, null, null, null, null);
		Collection msgs = readMessages(q);
		if (msgs.isEmpty()) {
			setDirty(false);
			msgs = null;
		}
		return msgs;
	}

	public void postUpdate() {
		ProfiMailApp app = getApp();
		// Event 1 is posted only while listeners are active.
		if (app.hasActiveListeners())
			app.postEvent(1, this);
	}

	public void startRetryingSync() {
		// The FolderSyncTask constructor adds and queues itself, so creating it is enough to start
		// it, with a retry delay of 0.
		new FolderSyncTask(this, 0);
	}

	public void clearMessages() {
		// loadMessages has already merged counts for the old messages; the final mergeStats then
		// zeroes them, even when the folder was empty. Clearing messages also resets the last sync
		// time.
		Collection _msgs = loadMessages();
		if (!_msgs.isEmpty()) {
			ListChangeListener.IdList deletedMessages = new ListChangeListener.IdList(this, _msgs.size());
			for (Object msg1 : _msgs) {
				Message2 msg = (Message2) msg1;
				deletedMessages.add(msg.rowId);
			}
			Message2.deleteFromDb(getDb(), _msgs);
			setLastSyncTime(0);
			getApp().postEvent(102, deletedMessages);
		}
		mergeStats(new FolderStats());
	}

	public void deleteMessages(Collection messages) {
		// An empty collection is ignored; otherwise the removed ids are posted as event 102 and a
		// rebuild of the counts is scheduled.
		if (!messages.isEmpty()) {
			ListChangeListener.IdList deletedMessages = new ListChangeListener.IdList(this, messages);
			Message2.deleteFromDb(getDb(), messages);
			scheduleSave();
			getApp().postEvent(102, deletedMessages);
		}
	}

	public void resolveSpecialType() {
		// Tries codes 1 to 7 in order and stops at the first match, by case-insensitive full regex
		// match or by the localized default name. For example, "Sent Items" matches "sent.*" and
		// gets 3 if no folder holds code 3. name must not be null, because the matcher would
		// throw.
		for (byte i = 1; i < FOLDER_NAME_PATTERNS.length; i++) {
			if (isPlainTypeCode(i) || account.findSpecialFolder(i) == null) {
				String pat = FOLDER_NAME_PATTERNS[i];
				if (pat != null && Pattern.compile("(?i)" + pat).matcher(name).matches()) {
					specialType = i;
					return;
				}
				if (FOLDER_NAME_RES[i] != 0 && getApp().getString(FOLDER_NAME_RES[i]).equalsIgnoreCase(name)) {
					specialType = i;
					return;
				}
			}
		}
	}

	@Override
	public TreeNode getParentNode() {
		return getParentFolder();
	}

	/**
	 * Expects a cursor over STATS_COLUMNS.
	 */
	public void readRow(Cursor cursor) {
		serverUid = (int) cursor.getLong(0);
		stats.read = cursor.getInt(1);
		stats.unread = cursor.getInt(2);
		stats.hasRecent = cursor.getInt(3) != 0;
		stats.hasStarred = cursor.getInt(4) != 0;
		expanded = cursor.getInt(5) != 0;
		lastSyncTime = cursor.getInt(6);
	}

	public ProfiMailApp getApp() {
		return account.app;
	}

	protected SQLiteDatabase getDb() {
		return account.getReadDatabase();
	}

	public Drawable getIcon() {
		return createFolderIcon(getApp(), isNonSynced(), specialType);
	}

	@Override
	public boolean hasSubFolders() {
		return hasSubFolders;
	}

	public int getLastSyncTime() {
		return lastSyncTime;
	}

	@Override
	public String toString() {
		return getName() + " (" + getAccount().getName() + ")";
	}

	public Uri getNotifyUri() {
		// For example, "" gives null (no sound), null falls back to the account's URI, and any
		// other text is parsed.
		String sound = notifySound;
		if (sound != null) {
			if (sound.isEmpty())
				return null;
			return Uri.parse(notifySound);
		}
		return getAccount().getUri();
	}

	public FolderStats getStatsObject() {
		return stats;
	}

	@Override
	public void setExpanded(boolean value) {
		// Non-synced folders and folders without messages are ignored, and offline mode only shows
		// a warning.
		if (!isNonSynced() && !noMessages) {
			ProfiMailApp app = getApp();
			if (!app.config.offline) {
				// Debug builds always take the retrying sync path, and manual-sync mode always
				// takes the other path, which adds a SyncFolderTask created with false and queues
				// it on the account.
				if (app.isDebugBuild())
					value = true;
				else if (app.config.manualSync)
					value = false;
				if (value) {
					startRetryingSync();
				} else {
					SyncFolderTask task = new SyncFolderTask(this, value);
					add(task);
					account.enqueue(task);
				}
			} else {
				showWarning(true);
			}
		}
	}

	public boolean isDirty() {
		return stats.hasDirty;
	}

	@Override
	public void refresh() {
		// Does nothing while no task is current; otherwise both slots are cancelled and emptied,
		// and events 16 and 43 are posted.
		if (task != null) {
			task.cancel();
			task = null;
			if (pendingTask != null) {
				pendingTask.cancel();
				pendingTask = null;
			}
			ProfiMailApp app = getApp();
			app.postEvent(16, this);
			app.postEvent(43, this);
		}
	}

	public boolean isIdling() {
		// A parked sync is checked first, since the current slot may hold another task.
		BackgroundTask t = pendingTask;
		if (t == null)
			t = task;
		if (t instanceof SyncFolderTask)
			return ((SyncFolderTask) t).isIdling();
		return false;
	}

	public boolean isDrafts() {
		return specialType == 2;
	}

	public boolean isInbox() {
		return specialType == 1;
	}

	/**
	 * Message counts for one folder; sameAs ignores hasDirty, and add sums the counts and sets
	 * each boolean that either side has.
	 */
	public static class FolderStats {
		public int read;
		public int unread;
		public boolean hasRecent;
		public boolean hasDirty;
		public boolean hasStarred;

		public void add(FolderStats _stats) {
			read += _stats.read;
			unread += _stats.unread;
			if (_stats.hasRecent)
				hasRecent = true;
			if (_stats.hasDirty)
				hasDirty = true;
			if (_stats.hasStarred)
				hasStarred = true;
		}

		public void copyFrom(FolderStats _stats) {
			read = _stats.read;
			unread = _stats.unread;
			hasRecent = _stats.hasRecent;
			hasDirty = _stats.hasDirty;
			hasStarred = _stats.hasStarred;
		}

		public boolean sameAs(FolderStats _stats) {
			return read == _stats.read && unread == _stats.unread && hasStarred == _stats.hasStarred && hasRecent == _stats.hasRecent;
		}

		public boolean hasMessages() {
			return read + unread > 0;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Read: ").append(read).append(", unread: ").append(unread);
			if (hasRecent)
				sb.append(", has recent");
			if (hasStarred)
				sb.append(", has starred");
			if (hasDirty)
				sb.append(", has hasDirty");
			return sb.toString();
		}
	}

	// sync task that re-schedules itself after a failure
	private static class FolderSyncTask extends SyncFolderTask {
		/**
		 * Passed to FolderErrorNotice when a failure is reported; reaching the idle loop resets it
		 * to 0, so a later failure starts again from 0.
		 */
		private int retryDelay;

		/**
		 * The constructor registers the task on the folder and queues it on the account, so each
		 * new instance starts at once.
		 */
		FolderSyncTask(Folder2 _f, int _delay) {
			super(_f, true);
			retryDelay = _delay;
			_f.add(this);
			_f.getAccount().enqueue(this);
		}

		private void scheduleError(final String errorMessage) {
			// The error is shown 1000 ms later on the main thread, by which time the task has been
			// removed from the folder.
			BaseApplication.mainHandler.postDelayed(() -> showErrorDialog(errorMessage), 1000L);
		}

		private void showErrorDialog(final String errorMessage) {
			// Only reports while the folder has no current task; without a network connection a
			// fixed message replaces the error text.
			if (item.getCurrent() == null) {
				String err = !app.isNetworkConnected() ? app.getString(2131820987) : errorMessage;
				new FolderErrorNotice(app, item, err, retryDelay);
			}
		}

		@Override
		protected void onFailed(MailException err) {
			super.onFailed(err);
			scheduleError(err.getMessage());
		}

		@Override
		public void openTarget(String err) {
			// Cancels the folder's tasks through detach before reporting the error.
			detach();
			scheduleError(err);
		}

		@Override
		protected void idleLoop(ImapFolder f) throws MailException {
			retryDelay = 0;
			super.idleLoop(f);
		}

		/**
		 * When it completes, a new sync starts only if the folder has no current task and no
		 * progress, with durationSec as the next retry delay.
		 */
		private static class FolderErrorNotice extends TimedTask {
			FolderErrorNotice(ProfiMailApp app, Folder2 f, String err, int retryDelay) {
				super(app, f, err, retryDelay);
			}

			@Override
			protected int getConfiguredSec() {
				return 5;
			}

			@Override
			protected int maxAllowedSec() {
				return 3600 * 8;
			}

			@Override
			protected void onComplete() {
				if (item.getCurrent() == null && !item.isProgress())
					new FolderSyncTask(item, durationSec);
			}
		}
	}

	public class TestFolderTask extends ActionItemBar.RunnableItem {
		public TestFolderTask() {
			super("Test folder bgnd task", 2131165498);
		}

		@Override
		public void run() {
			// The debug task is added only when no task is current, so it never cancels or parks
			// real work.
			if (Folder2.this.task == null) {
				Folder2.this.add(new DebugFolderTask());
			}
		}
	}

	/**
	 * A background loop adds 4 to counter every 16 ms until it reaches 1000 or is cancelled, about
	 * 250 steps, calling finishTask on each step, and removes itself from the folder at the end.
	 */
	private class DebugFolderTask extends BackgroundTask {
		private int counter;

		protected DebugFolderTask() {
			super(Folder2.this.getApp());
			app.util.BackgroundTask t = new app.util.BackgroundTask() {
				@Override
				protected void doInBackground2() {
					while (!isCancelled() && counter < 1000) {
						counter += 4;
						Utils.sleepQuietly(16);
						DebugFolderTask.this.finishTask();
					}
				}

				@Override
				protected void onPostExecute() {
					Folder2.this.remove(DebugFolderTask.this);
				}
			};
			t.execute2();
		}

		@Override
		public BackgroundTask.TaskQueue getQueue() {
			return Folder2.this;
		}

		@Override
		public int getMax() {
			return counter;
		}

		@Override
		public int getFlags() {
			return counter + 200;
		}

		@Override
		public CharSequence getTitle() {
			return "Debug folder task";
		}
	}

	/**
	 * The no-argument constructor leaves folder null; onCreate then pops the fragment, and
	 * loadItems and setupListView return at once.
	 */
	public static class FolderPrefsFragment extends PrefFragment {

		/**
		 * The list omits type 1, so for index i from 1 up the code is i + 1. onSelectionChanged and the
		 * initial selection rely on that mapping.
		 */
		static final byte[] TYPE_CODES = {0, 2, 3, 4, 5, 6, 7};

		private final Folder2 folder;

		public FolderPrefsFragment() {
			folder = null;
		}

		public FolderPrefsFragment(Folder2 item) {
			folder = item;
		}

		/**
		 * Writes the whole folder row, flags included, under the account's id, then reports the
		 * backup change; saveLater runs it on a background thread.
		 */
		private void saveFolder() {
			Folder2 folder = this.folder;
			AbstractFolder account = folder.account;
			ProfiMailApp app = account.app;

			folder.saveToDb(account.rowId);
			app.notifyBackupChanged();
		}

		private void saveLater() {
			AppUtils.runInBackground(() -> saveFolder());
		}

		private void applyType(byte specialType) {
			final Folder2 target = folder;
			// Choosing the current type again does nothing.
			if (target.specialType == specialType)
				return;
			// For a unique code, the folder that held it is reset to 0, its flags are saved and
			// event 7 is posted, so one folder per account keeps that code.
			if (!isPlainTypeCode(specialType)) {
				Folder2 previous = target.account.findSpecialFolder(specialType);
				if (previous != null) {
					previous.specialType = 0;
					previous.saveFlags();
					app.postEvent(7, previous);
				}
			}

			target.specialType = specialType;
			saveLater();
			Folder parent = target.parent;
			// Siblings are re-sorted because compareTo orders folders by special type first.
			parent.sortChildren();
			app.postEvent(7, target);
		}

		@Override
		protected String getDialogTitle() {
			return getString(2131821051);
		}

		@Override
		protected void setupListView(FragmentDialog fragmentDialog) {
			if (folder == null)
				return;
			super.setupListView(fragmentDialog);
			fragmentDialog.getItemBar().setSubtitle(folder.getName());
		}

		@Override
		public void loadItems() {
			if (folder == null)
				return;

			// Inbox folders and folders without messages get no type chooser.
			if (!folder.noMessages && !folder.isInbox()) {
				final String[] labels = new String[TYPE_CODES.length];
				Context ctx = requireContext();
				for (int i = 0; i < TYPE_CODES.length; i++) {
					labels[i] = ctx.getString(FOLDER_NAME_RES[TYPE_CODES[i]]);
				}

				final Folder2 target = folder;
				ListPref root = new ListPref(this) {
					@Override
					protected void onSelectionChanged() {
						// A folder with a default name keeps that name as real text before the
						// type changes, because getName would otherwise follow the new type.
						if (target.name == null) {
							target.name = target.getName();
							target.saveName();
						}
						// Index to code: index 0 stays 0, and index 1 becomes code 2, the drafts
						// entry in TYPE_CODES.
						byte specialType = (byte) selectedIndex;

						if (specialType >= 1)
							specialType++;

						setIcon(createFolderIcon(app, target.isNonSynced(), specialType));
						FolderPrefsFragment.this.applyType(specialType);
					}

					@Override
					public void onAttached(View view) {
						new FolderChoiceDialog(this, FolderPrefsFragment.this.getDialogTitle(), getIconRes(), labels, selectedIndex, target).show(FolderPrefsFragment.this.getParentFragmentManager(), "dlg");
					}
				};
				int selected = target.specialType;

				// Code to index, the reverse of onSelectionChanged: code 3 shows as index 2. Code
				// 1 never reaches here, since inbox folders are excluded above.
				if (selected > 1)
					selected--;
				root.setEntries(labels, selected);

				root.setIcon(target.getIcon()).setTitleRes(2131820765).setSummaryRes(2131820764);
				addItem(root);
			}

			if (!folder.noMessages && folder.isSynced()) {
				final Folder2 target = folder;
				ListPref root = new ListPref(this) {
					@Override
					protected void onSelectionChanged() {
						// For example, index 8 is past the 6 count choices, so DAY_OPTIONS[2] = 15
						// is stored as -15.
						if (selectedIndex < SYNC_INTERVALS.length) {
							target.maxMessagesToSync = SYNC_INTERVALS[selectedIndex];
						} else {
							target.maxMessagesToSync = -DAY_OPTIONS[selectedIndex - SYNC_INTERVALS.length];
						}
						FolderPrefsFragment.this.saveLater();
					}
				};

				ArrayList options = new ArrayList();
				// Stays 0 when the stored limit matches no choice.
				int value = 0;
				for (int opt : SYNC_INTERVALS) {
					if (opt == folder.maxMessagesToSync)
						value = options.size();
					options.add(opt == 0 ? (app.getString(2131820882) + String.format(Locale.US, " (%d)", 25000)) : String.valueOf(opt));
				}

				// Day choices appear only when the account needs sync; otherwise a stored negative
				// limit shows as index 0.
				if (folder.account.needsSync()) {
					for (int i = 0; i < DAY_OPTIONS.length; i++) {
						int d = DAY_OPTIONS[i];
						if (d == -folder.maxMessagesToSync)
							value = options.size();
						String txt = app.getString(2131820972, d);
						int descRes = SPECIAL_LABEL_RES[i];
						if (descRes != 0)
							txt += String.format(" (%s)", app.getString(descRes));
						options.add(txt);
					}
				}

				root.setEntries((CharSequence[]) options.toArray(new String[0]), value);
				root.setTitleRes(2131820889).setSummaryRes(2131820890);
				addItem(root);

				// The initial mapping: null selects the default notification URI, an empty string
				// selects none, and other text is parsed.
				RingtonePref ringtone = new RingtonePref(this, null, folder.notifySound == null ? RingtonePref.defaultNotificationUri : folder.notifySound.isEmpty() ? null : Uri.parse(folder.notifySound)) {
					@Override
					public void onRingtoneChanged(Uri uri, boolean isInherited) {
						// Reverse of the initial mapping. Inherited stores null, no URI stores an
						// empty string, and anything else stores the URI text.
						if (isInherited)
							target.notifySound = null;
						else if (uri == null)
							target.notifySound = "";
						else {
							target.notifySound = uri.toString();
						}

						FolderPrefsFragment.this.saveLater();
					}
				};

				ringtone.setDefaultUri(folder.account.getUri());
				ringtone.setIconResId(2131165712).setTitleRes(2131821007).setSummaryRes(2131821009);
				addItem(ringtone);
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (folder == null)
				AppUtils.popFragment(this);
		}

		public static class FolderChoiceDialog extends ListPref.ListPrefDialog {
			private String[] choices;
			private int selected;
			private Folder2 folder;

			/**
			 * The framework uses this constructor when it recreates the dialog, leaving choices,
			 * selected and folder null.
			 */
			public FolderChoiceDialog() {}

			FolderChoiceDialog(ListPref root, CharSequence _title, int _icon, String[] _choices, int _selected, Folder2 _folder) {
				super(root, _title, _icon);
				choices = _choices;
				selected = _selected;
				folder = _folder;
			}

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				Activity activity = getActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, 2131887356);
				builder.setSingleChoiceItems(new FolderChoiceAdapter(), selected, this);
				AlertDialog dialog = builder.create();
				// The title and icon are read back from the fragment arguments rather than from
				// the fields.
				BaseBundle bundle = getArguments();
				dialog.setTitle(bundle.getString("title"));
				dialog.setIcon(bundle.getInt("icon"));
				setButtons(dialog, 0, 2131820640, 0);
				return dialog;
			}

			/**
			 * Each row shows the type's icon and, for a unique code held by another folder, that
			 * folder's name in brackets: the folder that would lose the type if it were chosen.
			 */
			class FolderChoiceAdapter extends BaseAdapter {

				@Override
				public int getCount() {return TYPE_CODES.length;}

				@Override
				public String getItem(int position) {
					return choices[position];
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					Context ctx = parent.getContext();
					LayoutInflater inflater = LayoutInflater.from(ctx);
					View view = inflater.inflate(2131492955, parent, false);
					CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
					text.setText(getItem(position));
					text.setChecked(position == selected);

					ImageView icon = (ImageView) view.findViewById(2131296558);
					byte code = TYPE_CODES[position];
					icon.setImageDrawable(createFolderIcon(icon.getContext(), folder.isNonSynced(), code));
					TextView lbl = (TextView) view.findViewById(2131296870);
					if (isPlainTypeCode(code)) {
						lbl.setVisibility(View.GONE);
					} else {
						Folder2 f = folder.account.findSpecialFolder(code);
						if (f == null || f == folder) {
							lbl.setVisibility(View.GONE);
						} else {
							lbl.setVisibility(View.VISIBLE);
							lbl.setText("[" + f.getName() + "]");
						}
					}
					return view;
				}
			}
		}
	}

	public static class FolderViewHolder extends Folder.ViewHolder {
		/**
		 * Tracks the current maximum line count so that setMaxLines is called only when it
		 * changes.
		 */
		private int titleLines = 1;
		private final ImageView statusIcon;

		public FolderViewHolder(ViewGroup group) {
			super(group);
			statusIcon = (ImageView) group.findViewById(2131296526);
		}

		@Override
		public void bindItem(ListItem listItem) {
			bindFolder((FolderItem) listItem);
		}

		@Override
		public void setStatusText(CharSequence text) {
			// A null status is replaced by a derived one: non-synced folders get a label at 0.4
			// size, and synced folders get a check mark and a short date.
			if (text == null) {
				Folder2 folder = ((FolderItem) item).getFolder();
				if (folder.isNonSynced()) {
					SpannableString str = new SpannableString(getContext2().getText(2131820830));
					text = str;
					str.setSpan(new android.text.style.RelativeSizeSpan(0.4F), 0, str.length(), 0);
				} else if (folder.lastSyncTime != 0) {
					// show the last sync time only when it is within the last day
					int minTime = AppUtils.currentTimeSeconds() - 86400;
					if (folder.lastSyncTime >= minTime) {
						SpannableStringBuilder sb = new SpannableStringBuilder();
						text = sb;
						sb.append("\u2714");
						int length = sb.length();
						sb.setSpan(new ForegroundColorSpan(-16744448), length - 1, length, 0);
						sb.append(folder.getApp().formatDateShort(folder.lastSyncTime * 1000L));
					}
				}
			}
			super.setStatusText(text);
			int lines;
			// With no status text the title may use two lines.
			if (TextUtils.isEmpty(text))
				lines = 2;
			else
				lines = 1;
			if (titleLines != lines) {
				titleLines = lines;
				titleView.setMaxLines(lines);
			}
		}

		@Override
		public void bindNode(TreeNode.CheckableTreeNode node) {
			bindFolder((FolderItem) node);
		}

		public void bindFolder(FolderItem folderItem) {
			super.bindFolderItem(folderItem);
			Folder2 folder = folderItem.getFolder();
			// Folders without messages get style 3, which Typeface defines as bold italic; the
			// others get 1, bold.
			titleView.setTypeface(null, folder.noMessages ? 3 : 1);
			boolean enabled = folder.isEnabled();
			// A disabled folder is drawn at half opacity, and its status icon comes from
			// FolderState index 7 when disabled is 1 and index 6 otherwise.
			contentView.setAlpha(!enabled ? 0.5F : 1.0F);
			if (!enabled) {
				statusIcon.setVisibility(View.VISIBLE);
				TypedArray array = statusIcon.getContext().obtainStyledAttributes(R.styleable.FolderState);
				Drawable drawable = array.getDrawable(folder.disabled == 1 ? 7 : 6);
				array.recycle();
				statusIcon.setImageDrawable(drawable);
			} else {
				statusIcon.setVisibility(View.GONE);
			}
			iconView.setImageDrawable(folder.getIcon());
		}
	}

	/**
	 * Built with a folder id, it launches the picker once from onAttach; pickRequested is cleared
	 * before launching, and the instance is retained, so a later attach does not launch it again.
	 */
	public static final class AttachmentPickerFragment extends BaseFragment2 {

		private boolean pickRequested;

		public AttachmentPickerFragment() {
		}

		AttachmentPickerFragment(long folderId) {
			Bundle bundle = new Bundle();
			bundle.putLong("id", folderId);
			setArguments(bundle);
			pickRequested = true;
		}

		/**
		 * Looks the folder up by id from the arguments and returns if it is gone; its tasks are
		 * cancelled before the import task is added.
		 */
		private void attachFile(Uri localUri) {
			Bundle bundle = getArguments();
			long folderId = bundle.getLong("id");
			Folder2 folder = app.findFolderById(folderId);
			if (folder == null)
				return;
			folder.refresh();
			folder.add(new MailboxImportTask(app, folder, localUri));
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The fragment is popped whatever the outcome; only request code 1, the one used in
			// onAttach, with RESULT_OK starts the import.
			AppUtils.popFragment(this);
			if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
				Uri localUri = data.getData();
				attachFile(localUri);
			}
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			setRetainInstance(true);
			if (pickRequested) {
				pickRequested = false;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				// Accepts any MIME type, limited to openable content.
				intent.setDataAndType(null, "*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, 1);
				app.showToastShort(getText(2131820802));
			}
		}
	}

	public class FolderItem extends Folder.FolderItem {

		public FolderItem(FolderTreeFragment _fragment) {
			super(_fragment);
		}

		@Override
		public Folder2 getFolder() {
			return Folder2.this;
		}

		@Override
		public ListItem.ViewHolder createViewHolder(ViewGroup group) {
			return new FolderViewHolder(group);
		}

		@Override
		protected BackgroundTask getProgressInfo() {
			return Folder2.this.task;
		}

		/**
		 * The menu depends on state: a cancel item for a non-mail task, stop or sync for synced
		 * folders, rename only when the folder has its own name, delete except for the inbox, and
		 * extra items in debug builds.
		 */
		@Override
		public ActionItemBar.ItemList getFragmentInfo(Fragment f) {
			ActionItemBar.ItemList l = new ActionItemBar.ItemList();
			Folder2 h = getFolder();

			if (h.task != null && !(h.task instanceof MailTask)) {
				l.add(new ActionItemBar.RunnableItem(2131820640, 2131165370) {
					@Override
					public void run() {
						FolderItem.this.notifyChanged();
						BackgroundTask t = h.task;
						if (t != null)
							t.cancel();
					}
				});
			}

			boolean nonSynced = Folder2.this.isNonSynced();
			if (!nonSynced) {
				// A busy folder offers Stop; an idle one offers Sync unless it holds no messages.
				if (Folder2.this.isProgress()) {
					l.add(Folder2.this.new StopItem(fragment));
				} else if (!Folder2.this.noMessages) {
					l.add(h.new SyncItem(fragment));
				}
			}

			// Rename needs a name of its own, since a null name means a default name that follows
			// the special type.
			if (!Folder2.this.isInbox() && h.name != null)
				l.add(new RenameFolderAction(f));
			l.add(new ActionItemBar.RunnableItem(2131821051, 2131165707) {
				@Override
				public void run() {
					FolderItem.this.notifyChanged();
					new FolderPrefsFragment(Folder2.this).showDialog(f.getParentFragmentManager());
				}
			});
			final ProfiMailApp app = Folder2.this.getApp();

			l.add(new Folder.FolderItem.CreateFolderAction(f));

			if (MoveToFolderAction.isMovable(h)) {
				l.add(new MoveToFolderAction(f, this));
			}

			if (!Folder2.this.isInbox()) {
				l.add(new DeleteFolderAction(f));
			}

			l.add(new ShowMboxAction(f));

			if (app.isDebugBuild()) {
				final ActionItemBar.BarItem action = new RemoveMessagesAction();

				action.wrapBefore = true;
				l.add(action);
				if (!Folder2.this.isInbox() && !nonSynced) {
					l.add(new RemoveFolderAction());
					l.add(new MakeNonSyncedAction());
				}
				l.add(new TestFolderTask());
				l.add(new ActionItemBar.RunnableItem("Resend notification", 2131165381) {
					private void resendNotifications() {
						// Marks each unseen message with flag bit 1024 and posts the collected
						// list as event 101.
						AbstractCollection newMessages = new ListChangeListener.SortedMessageList(Folder2.this, ListChangeListener.SortedMessageList.SORT_NONE);
						for (Message2 m : (Collection<Message2>) Folder2.this.loadMessages()) {
							if (!m.isSeen()) {
								m.setFlagBits(1024, true);
								newMessages.add(m);
							}
						}

						if (!newMessages.isEmpty()) {
							Folder2.this.getApp().postEvent(101, newMessages);
						}
					}

					@Override
					public void run() {
						FolderItem.this.notifyChanged();
						resendNotifications();
					}
				});

				// Offered only when a sync time is recorded.
				if (Folder2.this.lastSyncTime != 0)
					l.add(new ActionItemBar.RunnableItem("Reset last sync time", 2131165381) {
						@Override
						public void run() {
							FolderItem.this.notifyChanged();
							Folder2.this.setLastSyncTime(0);
							FolderItem.this.fragment.refreshRow(FolderItem.this);
						}
					});
			}
			return l;
		}

		@Override
		public CharSequence getTitle() {
			return Folder2.this.getName();
		}

		@Override
		public int getViewType() {
			return 2131492966;
		}

		@Override
		public Object getKey() {
			return getFolder();
		}

		@Override
		public byte getItemType() {
			return 1;
		}

		@Override
		public boolean isSelectable() {
			return Folder2.this.hasPendingChildren(isShowingHidden());
		}

		private class RenameFolderAction extends Dialogs {
			RenameFolderAction(Fragment _fragment) {
				super(_fragment, 2131821078, 2131165635);
			}

			/**
			 * Cancels the folder's tasks and adds a FolderDeleteTask carrying the new name to the
			 * folder's queue.
			 */
			private void renameTo(String value) {
				FolderItem.this.notifyChanged();
				Folder2 folderEntry = FolderItem.this.getFolder();
				folderEntry.refresh();
				folderEntry.add(new FolderDeleteTask(folderEntry, value));
			}

			@Override
			public void run() {
				String name = FolderItem.this.getFolder().getName();
				Dialogs.showTextEnterDialog(this, fragment.getParentFragmentManager(), new TextEnterCallback() {
					@Override
					public void onResult(String value) {
						renameTo(value);
					}

					@Override
					public boolean isValid(CharSequence value) {
						// A new name must not be empty and must not match an existing child of the
						// same parent.
						return value.length() > 0 && FolderItem.this.getFolder().parent.findChild(value.toString()) == null;
					}
				}, null, name, 16384);
			}
		}

		private class DeleteFolderAction extends Dialogs {
			DeleteFolderAction(Fragment _fragment) {
				super(_fragment, 2131820695, 2131165618);
			}

			private void confirmDelete() {
				FolderItem.this.notifyChanged();
				Folder2 folder = FolderItem.this.getFolder();
				final boolean nonSynced = folder.isNonSynced();

				// A non-synced folder cannot be deleted while any folder returned by
				// collectFolders(null) is synced.
				if (nonSynced) {
					for (Folder2 child : (Collection<Folder2>) folder.collectFolders(null)) {
						if (child.isSynced()) {
							getApp().showToast(String.format("Can't delete folder %s, since it is placeholder for server folders hierarchy.\nDelete server sub-folders first.", folder.getName()));
							return;
						}
					}
				}

				folder.refresh();

				FolderOpenTask task = new FolderOpenTask(getApp(), FolderItem.this, nonSynced);
				folder.add(task);
				// The task is queued on the account only for synced folders; for non-synced
				// folders it is only added to the folder.
				if (!nonSynced)
					folder.account.enqueue(task);
			}

			@Override
			public void run() {
				showOkCancelDialog(fragment.getParentFragmentManager(), () -> confirmDelete(), fragment.getString(2131821066, FolderItem.this.getTitle()));
			}
		}

		private class ShowMboxAction extends Dialogs {
			ShowMboxAction(Fragment f) {
				super(f, 2131820803, 0);
			}

			@Override
			public void run() {
				FolderItem.this.notifyChanged();
				// The picker is added as a fragment without a view; its constructor stores the
				// folder id and starts the pick when it attaches.
				AttachmentPickerFragment picker = new AttachmentPickerFragment(FolderItem.this.getFolder().rowId);
				fragment.getParentFragmentManager().beginTransaction().add(picker, "mbox").commit();
			}
		}

		private class RemoveMessagesAction extends ActionItemBar.RunnableItem {
			RemoveMessagesAction() {
				super("Remove messages", 2131165381);
			}

			@Override
			public void run() {
				FolderItem.this.notifyChanged();
				Folder2 folderEntry = FolderItem.this.getFolder();
				folderEntry.refresh();
				// The messages are cleared on a background thread, and the row is refreshed and
				// the toast shown afterwards.
				new app.util.BackgroundTask(FolderItem.this.fragment.toString()) {
					@Override
					protected void doInBackground2() {
						folderEntry.clearMessages();
					}

					@Override
					protected void onPostExecute() {
						FolderItem.this.fragment.refreshEntry(FolderItem.this);
						Folder2.this.getApp().showToast("Folder's messages deleted");
					}
				}.execute2();
			}
		}

		private class RemoveFolderAction extends ActionItemBar.RunnableItem {
			RemoveFolderAction() {
				super("Remove folder", 2131165381);
			}

			/**
			 * Tasks are cancelled before the folder and its children are deleted in one
			 * transaction, on the calling thread.
			 */
			@Override
			public void run() {
				FolderItem.this.notifyChanged();
				Folder2 folder = FolderItem.this.getFolder();
				folder.refresh();
				folder.deleteWithTransaction();
				FolderItem.this.fragment.removeEntry(FolderItem.this);
			}
		}

		private class MakeNonSyncedAction extends ActionItemBar.RunnableItem {
			MakeNonSyncedAction() {
				super("Make non-synced folder", 2131165381);
			}

			/**
			 * The steps run in order: cancel tasks, delete syncable messages, schedule a recount,
			 * clear the server uid and sync time, then store the flags with nonSynced set.
			 */
			@Override
			public void run() {
				FolderItem.this.notifyChanged();
				Folder2 folder = FolderItem.this.getFolder();
				folder.refresh();
				folder.queueUploads();
				folder.scheduleSave();
				folder.setServerUid(0);
				folder.nonSynced = true;
				folder.saveFlags();
				FolderItem.this.fragment.refreshEntry(FolderItem.this);
			}
		}
	}

	/**
	 * An ArrayList subclass that adds only the two constructors below.
	 */
	public static class ListPrefHolderUnused extends ArrayList {
		public ListPrefHolderUnused() {
		}

		public ListPrefHolderUnused(int initialCapacity) {
			super(initialCapacity);
		}
	}
}
