package app.task;

import mail.FetchItem;
import mail.FetchProfile;
import mail.FlagChange;
import mail.Folder;
import mail.InternetHeaders;
import mail.MailException;
import mail.MailStore;
import mail.imap.IMAPMessage;
import mail.imap.ImapFolder;
import mail.imap.SeqRange;
import pop.PopFolder;

import unnamed.Pop3Protocol;

import app.util.AppUtils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.ListChangeListener;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.CoreObjects.ParentedList;
import com.elnerel.PM.CoreObjects.Rule;
import com.elnerel.PM.CoreObjects.RuleList;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Brings one folder in step with the server. Messages the server no longer holds, or that fall
 * outside the folder's sync limit, are removed; the others take the server's flags; new messages
 * are stored with their headers and go through the rules, and their bodies follow in a
 * BodyDownloadTask where the account may download data or a rule asks for them. With idle set, an
 * IMAP folder then stays open, and what IDLE reports is synced until the task is cancelled.
 */
public class SyncFolderTask extends MailTask implements MailStore.StoreListener, ImapFolder.FolderListener {
	/** A folder without a limit keeps at most this many messages. */
	private static final int MAX_MESSAGES = 25000;
	/** New messages whose headers come in one round trip. */
	private static final int BATCH_SIZE = 100;

	private final boolean idle;
	private volatile ImapFolder idleFolder;
	private volatile boolean idling;
	/** Set when the server reports a change while the folder idles. */
	private volatile boolean changed;
	/** The message count of the IMAP folder at the last sync. */
	private int syncedCount;
	private volatile int total;
	private volatile int done;
	/** The body downloads and moves the rules asked for, queued once the folder is synced. */
	private final List<MailTask> ruleTasks = new ArrayList<>();

	/**
	 * What a rule does with a new message. label is the action's key in the rules file; the value
	 * an action takes is of getValueType(), or none when that is null.
	 */
	public enum MessageAction {
		SET_COLOR("setColor", R.string.set_color, Integer.class, 0),
		MOVE_TO_FOLDER("moveToFolder", R.string.move_to_folder, Long.class, 0),
		MARK_READ("markRead", R.string.mark_read_action, null, 0),
		STOP("stop", R.string.action_stop, null, R.string.action_stop_tip),
		GET_HEADER("getHeader", R.string.download_headers, null, R.string.action_get_header_tip),
		PLAY_SOUND("playSound", R.string.play_sound, String.class, 0),
		GET_ENTIRE_MESSAGE("getEntireMessage", R.string.action_get_entire_message, null, R.string.action_get_entire_message_tip),
		FORWARD("forward", R.string.action_forward, String.class, 0);

		public final String label;
		private final int nameRes;
		private final Class valueType;
		private final int descriptionRes;

		MessageAction(String label, int nameRes, Class valueType, int descriptionRes) {
			this.label = label;
			this.nameRes = nameRes;
			this.valueType = valueType;
			this.descriptionRes = descriptionRes;
		}

		public Class getValueType() {
			return valueType;
		}

		/** A colour, the folder id 0 (none yet), no sound, an empty address. */
		public Object getDefaultValue() {
			switch (this) {
				case SET_COLOR:
					return 0xff008000;
				case MOVE_TO_FOLDER:
					return 0L;
				case FORWARD:
					return "";
				default:
					return null;
			}
		}

		/** A line telling what the action does, or 0. */
		public int getDescriptionId() {
			return descriptionRes;
		}

		public String getName(Context ctx) {
			return ctx.getString(nameRes);
		}

		/** Appends the value as the rules editor shows it. */
		public void formatValue(ProfiMailApp app, SpannableStringBuilder sb, Object value) {
			switch (this) {
				case SET_COLOR: {
					int start = sb.length();
					sb.append("\u25a0\u25a0\u25a0");
					sb.setSpan(new ForegroundColorSpan(value == null ? 0 : (Integer) value), start, sb.length(), 0);
					break;
				}
				case MOVE_TO_FOLDER: {
					Folder2 folder = value == null ? null : app.findFolderById((Long) value);
					sb.append(folder == null ? "?" : TextUtils.join("/", folder.getPathNames(true)));
					break;
				}
				case PLAY_SOUND: {
					Ringtone tone = value == null ? null : RingtoneManager.getRingtone(app, Uri.parse((String) value));
					sb.append(value == null ? app.getString(R.string.ringtone_silent) : tone != null ? tone.getTitle(app) : (String) value);
					break;
				}
				case FORWARD:
					sb.append((String) value);
					break;
				default:
					break;
			}
		}

		/** Appends the action's name and, for an action that takes one, its value. */
		public void appendLabeled(ProfiMailApp app, SpannableStringBuilder sb, Object value) {
			sb.append(getName(app));
			if (valueType != null) {
				sb.append(": ");
				formatValue(app, sb, value);
			}
		}
	}

	public SyncFolderTask(Folder2 folder, boolean idle) {
		super(folder.account, folder);
		this.idle = idle;
	}

	public boolean isIdling() {
		return idling;
	}

	@Override
	protected boolean runWork(MailStore store) throws MailException {
		// POP3 shows the maildrop as it was when the session began, so each sync starts a new one.
		Folder folder = item.resolveSource(store);
		if (folder instanceof PopFolder)
			finishQuietly(folder);
		// An IMAP folder that another task left open may not have heard of the newest mail yet.
		else if (folder instanceof ImapFolder && folder.isOpen())
			((ImapFolder) folder).check();
		folder = getStore(store);
		sync(folder);
		onFolderSynced(folder);
		if (idle && folder instanceof ImapFolder && !cancelled2 && folder.isOpen()) {
			idleFolder = (ImapFolder) folder;
			// The worker goes on with other tasks; this one ends when its thread does.
			start2(this::runIdle);
			return false;
		}
		applyChanges(folder, false);
		if (!cancelled2)
			onFinished();
		return true;
	}

	/** The folder is synced: the time is noted, and local changes go to the server. */
	protected void onFolderSynced(Folder folder) {
		item.updateLastSyncTime();
		if (item.isDirty())
			item.uploadFolder();
		// after the flags: their upload stores the messages' flags as it read them
		for (MailTask t : ruleTasks)
			account.enqueue(t);
		ruleTasks.clear();
	}

	/** The sync ended without an error. */
	protected void onFinished() {
	}

	/** Done with the server folder: it is closed, so that its connection serves the next folder. */
	protected void handleFolder(Folder folder) {
		finishQuietly(folder);
	}

	private void runIdle() {
		ImapFolder folder = idleFolder;
		String error = null;
		try {
			idleLoop(folder);
		} catch (Exception e) {
			// also the protocol's checked errors, which ImapFolder.fetchMessages rethrows undeclared
			error = e.getMessage();
		}
		idleFolder = null;
		finishQuietly(folder);
		if (cancelled2)
			return;
		if (error != null) {
			openAsync(error);
		} else {
			onFinished();
			unregisterOnUi();
		}
	}

	/**
	 * Idles until the task is cancelled or the folder closes. A change the server reports, or mail
	 * that came while the last sync ran, ends the IDLE and the folder is synced again.
	 */
	protected void idleLoop(ImapFolder folder) throws MailException {
		while (!cancelled2 && folder.isOpen()) {
			if (changed || folder.getMessageCount() != syncedCount) {
				changed = false;
				sync(folder);
				onFolderSynced(folder);
				continue;
			}
			folder.addListener(this);
			idling = true;
			setProgress(0);
			try {
				folder.idleWithListener(this);
			} finally {
				idling = false;
				folder.removeListener(this);
			}
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		ImapFolder folder = idleFolder;
		if (folder != null)
			AppUtils.runInBackground(folder::awaitIdle);
	}

	// The server's news comes on the idling thread and is only noted; beforeOp, which runs before
	// each read of the IDLE, has another thread end the IDLE.

	@Override
	public void messagesAdded(Folder folder, Object range) {
		changed = true;
	}

	@Override
	public void flagsChanged(int uid, FlagChange flags) {
		changed = true;
	}

	@Override
	public void messagesRemoved(boolean byUid, Collection numbers) {
		changed = true;
	}

	@Override
	public void beforeOp(ImapFolder folder) {
		if (changed || cancelled2)
			AppUtils.runInBackground(folder::awaitIdle);
	}

	@Override
	public void afterOp(ImapFolder folder) {
	}

	private void sync(Folder folder) throws MailException {
		total = 0;
		done = 0;
		setProgress(0);
		final int validFlags = MessageBatch.computeFlagMask(folder);
		final boolean imap = folder instanceof ImapFolder;
		int validity = 0;
		// the messages to keep, by UID, oldest first
		LinkedHashMap<String, mail.Message2> server;
		if (imap) {
			ImapFolder f = (ImapFolder) folder;
			validity = f.getUidValidity();
			// Another UIDVALIDITY means the server numbered the folder anew.
			if (item.serverUid != 0 && item.serverUid != validity)
				item.clearMessages();
			server = listImap(f);
		} else if (folder instanceof PopFolder) {
			server = listPop((PopFolder) folder);
		} else {
			throw new MailException("Can't sync " + folder.getName());
		}

		final SQLiteDatabase db = app.getDatabase();
		final List<Message2> kept = new ArrayList<>();
		final List<Message2> gone = new ArrayList<>();
		final ParentedList.Changed flagged = new ParentedList.Changed(item);
		Cursor c = db.query("messages", new String[]{"_id", "flags", "uid"}, "folderId=?", new String[]{String.valueOf(item.rowId)}, null, null, null);
		try {
			while (c.moveToNext()) {
				Message2 m = new Message2(item, c);
				String uid = c.getString(2);
				mail.Message2 remote = uid == null ? null : server.remove(uid);
				if (remote != null) {
					if (imap && remote.getFlags() != null && m.applyFlagSet(remote.getFlags(), validFlags, true) != 0)
						flagged.add(m);
					kept.add(m);
				} else if (uid == null || !m.isSyncable() || account.pendingIds.contains(m.rowId)) {
					// only here, or on its way to the server
					kept.add(m);
				} else {
					gone.add(m);
				}
			}
		} finally {
			c.close();
		}
		if (!gone.isEmpty())
			item.deleteMessages(gone);
		if (!flagged.isEmpty())
			app.postEvent(100, flagged);

		storeNew(folder, server, validFlags, kept);
		item.updateStats(kept);
		// stored after the counts, which make the folder's data row
		if (imap && item.serverUid != validity)
			item.setServerUid(validity);
	}

	private LinkedHashMap<String, mail.Message2> listImap(ImapFolder folder) throws MailException {
		int count = syncedCount = folder.getMessageCount();
		FetchProfile profile = new FetchProfile();
		profile.add(FetchItem.UID);
		profile.add(FetchItem.FLAGS);
		int limit = item.maxMessagesToSync;
		Collection found;
		if (limit < 0) {
			// the messages of the last -limit days
			SimpleDateFormat format = new SimpleDateFormat("d-MMM-yyyy", Locale.US);
			SeqRange uids = folder.searchUidsByString("SINCE " + format.format(new Date(System.currentTimeMillis() + limit * 86400000L)));
			found = uids.isEmpty() ? Collections.EMPTY_LIST : folder.fetchMessages(uids, true, profile, null);
		} else if (count > 0) {
			int keep = limit == 0 ? MAX_MESSAGES : limit;
			found = folder.fetchMessages(new SeqRange(Math.max(1, count - keep + 1), count), false, profile, null);
		} else {
			found = Collections.EMPTY_LIST;
		}
		List<mail.Message2> list = new ArrayList<>(found);
		list.sort(Comparator.comparingInt(mail.Message2::getNumber));
		LinkedHashMap<String, mail.Message2> map = new LinkedHashMap<>();
		for (mail.Message2 m : list)
			map.put(String.valueOf(((IMAPMessage) m).getSequenceNumber()), m);
		return map;
	}

	private LinkedHashMap<String, mail.Message2> listPop(PopFolder folder) throws MailException {
		// The folder lists its messages when it opens but keeps the list; UIDL gives it again.
		List<String> uids = new ArrayList<>();
		for (String line : new String(((Pop3Protocol) folder.store).commandData("UIDL"), StandardCharsets.UTF_8).split("\r?\n")) {
			String[] f = line.trim().split("\\s+");
			if (f.length >= 2)
				uids.add(f[1]);
		}
		int limit = item.maxMessagesToSync;
		int keep = limit > 0 ? limit : MAX_MESSAGES;
		if (uids.size() > keep)
			uids = uids.subList(uids.size() - keep, uids.size());
		List msgs = new ArrayList(folder.getMessageObjects(uids, false));
		LinkedHashMap<String, mail.Message2> map = new LinkedHashMap<>();
		for (int i = 0; i < uids.size(); i++) {
			if (msgs.get(i) != null)
				map.put(uids.get(i), (mail.Message2) msgs.get(i));
		}
		return map;
	}

	/** Stores the new messages, a batch at a time, and queues the work the rules ask for. */
	private void storeNew(Folder folder, Map<String, mail.Message2> fresh, int validFlags, List<Message2> kept) throws MailException {
		final boolean imap = folder instanceof ImapFolder;
		FetchProfile profile = new FetchProfile();
		profile.add(FetchItem.ENVELOPE);
		if (imap) {
			profile.add(FetchItem.FLAGS);
			profile.add(FetchItem.HEADERS);
		}
		final SQLiteDatabase db = app.getDatabase();
		final List<Message2> bodies = new ArrayList<>();
		final Map<Folder2, List<Message2>> moves = new HashMap<>();
		final boolean mayDownload = account.hasPermission();
		List<String> uids = new ArrayList<>(fresh.keySet());
		total = uids.size();
		for (int pos = 0; pos < uids.size() && !cancelled2; pos += BATCH_SIZE) {
			List<String> batch = uids.subList(pos, Math.min(uids.size(), pos + BATCH_SIZE));
			List<mail.Message2> sources = new ArrayList<>(batch.size());
			for (String uid : batch)
				sources.add(fresh.get(uid));
			folder.fetchItems(sources, profile, null);
			ListChangeListener.SortedMessageList added = new ListChangeListener.SortedMessageList(item, ListChangeListener.SortedMessageList.SORT_DATE);
			db.beginTransaction();
			try {
				for (int i = 0; i < batch.size(); i++) {
					mail.Message2 src = sources.get(i);
					MailMessage m = new MailMessage(item, src, validFlags);
					m.saveToDatabase();
					m.setUid(imap ? (Object) Integer.valueOf(batch.get(i)) : batch.get(i));
					if (applyRules(m, src, mayDownload, moves))
						bodies.add(m);
					added.add(m);
					kept.add(m);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			done += batch.size();
			app.postEvent(101, added);
			setProgress(done);
		}
		total = 0;
		if (cancelled2)
			return;
		// These run on the connection after the sync, without taking the folder's place in the
		// list: their rows show the sync until it ends.
		if (!bodies.isEmpty())
			ruleTasks.add(new BodyDownloadTask(app, item, item, null, bodies));
		for (Map.Entry<Folder2, List<Message2>> move : moves.entrySet())
			ruleTasks.add(new MessageCopyTask(app, item, move.getKey(), move.getValue()));
	}

	/**
	 * Applies the actions of the rules that match a new message; true when its body is to be
	 * downloaded. Sounds belong to the notification, which plays them, and forwarding to the
	 * composer.
	 */
	private boolean applyRules(MailMessage m, mail.Message2 src, boolean body, Map<Folder2, List<Message2>> moves) {
		RuleList.RuleMatchContext ctx = new RuleList.RuleMatchContext();
		ctx.message = m;
		InternetHeaders headers = src.getHeaders();
		// the header conditions read the message's header fields from here
		if (headers != null)
			ctx.matchedRules = (Collection) headers.headers;
		Collection<Rule> rules = app.rules.findMatchingRules(ctx);
		if (rules == null)
			return body;
		for (Rule rule : rules) {
			for (Rule.Action action : rule.actions) {
				switch (action.type) {
					case SET_COLOR:
						if (action.param != null)
							m.setFlagsValue((Integer) action.param);
						break;
					case MARK_READ:
						m.setFlag(0x10, true);
						break;
					case GET_HEADER:
						body = false;
						break;
					case GET_ENTIRE_MESSAGE:
						body = true;
						break;
					case MOVE_TO_FOLDER: {
						Folder2 target = action.param == null ? null : app.findFolderById((Long) action.param);
						if (target != null && target != item) {
							if (!moves.containsKey(target))
								moves.put(target, new ArrayList<>());
							moves.get(target).add(m);
						}
						break;
					}
					default:
						break;
				}
			}
		}
		return body;
	}

	@Override
	public String getName() {
		return "Sync " + item.getName();
	}

	@Override
	public CharSequence getTitle() {
		return idling ? null : app.getString(R.string.sync_messages);
	}

	@Override
	public int getProgress() {
		return idling ? R.drawable.ic_connection_e_24dp : -1;
	}

	@Override
	public int getMax() {
		int t = total;
		return t == 0 ? -1 : (int) (done * 1000L / t);
	}

	@Override
	protected void notifyUser() {
	}
}
