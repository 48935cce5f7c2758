/*
 * Application object that owns app-wide state: the configuration, the account and folder tree
 * loaded from the settings and mail-data SQLite databases, and an event bus. Callers post events
 * through postEvent or postEventDelayed onto eventHandler. The handler merges duplicates that are
 * still queued, handles folder-change and observer-registration codes itself, and then passes
 * every event to each registered listener. loadAccounts builds the tree once, and most getters
 * call it first, so resetCachedData or moveData make the next getter rebuild it from disk. The
 * class also builds mail protocol objects from protocol names, limits how often toasts appear,
 * chooses a launcher badge updater and tracks network state. onCreate must run initSettings before
 * any step that reads config.
 */
package com.elnerel.PM;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.AbstractFolder;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.CoreObjects.AccountFolder;
import com.elnerel.PM.CoreObjects.AccountsFolder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.RuleList;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Notice;
import com.elnerel.PM.CoreObjects.ObserverRegistry;
import com.elnerel.PM.Fragment.AccountListFragment;
import com.elnerel.PM.Widget.WidgetAdapter;
import com.elnerel.PM.Widget.WidgetService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.X509TrustManager;

import unnamed.AppEnvironment;
import app.prefs.AppConfig;
import app.util.BackgroundTask;
import app.base.BaseApplication;
import support.DataBuffer;
import android.app.NotificationChannel;
import unnamed.CheckService;
import mail.imap.ImapStore;
import app.util.AppUtils;
import unnamed.LookupHelper;
import unnamed.MailDataDbHelper;
import unnamed.Pop3Protocol;
import mail.MailStore;
import app.util.PeriodicTimer;
import mail.Connection;
import unnamed.SmtpProtocol;
import app.cert.CertificateStore;
import app.base.Utils;

public class ProfiMailApp extends BaseApplication implements AppEnvironment {
	/**
	 * Collects bytes written one at a time into a line buffer and hands each finished line to
	 * Utils.print. Bulk writes skip the buffer. getLogStream returns this stream whenever no log
	 * file is open.
	 */
	public static final PrintStream logStream = new PrintStream(new OutputStream() {
		DataBuffer buffer = new DataBuffer(256);

		// Prints the pending bytes as one string and empties the buffer. If a long line has grown
		// the backing array past 2048 bytes, the array is replaced by a new 256-byte buffer so the
		// large one is not kept for later lines.
		private void flushLine() {
			int size = buffer.getCount();
			if (size > 0) {
				byte[] data = buffer.getBytes();
				Utils.print(new String(data, 0, size));
				if (data.length > 2048)
					buffer = new DataBuffer(256);
				buffer.setCount(0);
			}
		}

		@Override
		public void write(int oneByte) {
			// When the write position has reached the end of the backing array, the array is grown
			// before the byte is stored.
			int writeOffs = buffer.getCount();
			if (buffer.getBytes().length == writeOffs)
				buffer.grow(writeOffs);
			buffer.getBytes()[writeOffs] = (byte) oneByte;
			buffer.setCount(writeOffs + 1);
			// The newline byte is stored before the flush, so each printed line ends with its own
			// newline.
			if (oneByte == '\n')
				flushLine();
		}

		@Override
		public void write(byte[] data, int offset, int length) {
			// Any partial single-byte line is flushed first so output keeps the order in which it
			// was written. The bulk data is then printed directly and cut at 512 bytes with "
			// [...]" appended, so a 600-byte write prints its first 512 bytes plus the marker.
			flushLine();
			int writeLen = (length > 512) ? 512 : length;
			String str = new String(data, offset, writeLen);
			Utils.print((length > 512) ? (str + " [...]") : str);
		}
	});
	public final ObserverRegistry observers = new ObserverRegistry();
	public AppConfig config;
	public final RuleList rules = new RuleList();
	public List<Account> accounts;
	public AccountFolder outbox;
	public CheckService checkService;
	public StatusBarNotificator statusBarNotificator;
	public boolean networkConnected;
	public boolean networkRestricted;
	public ConnectivityManager connectivityManager;
	public String dataDirPath;
	public CertificateStore syncHelper;
	public int appVersion;
	public float baseFontScale;
	public String attachmentsPath;
	public String inlineAttachmentsPath;
	public BadgeUpdater badgeUpdater;
	public final MailSettingsDbHelper databaseHelper = new MailSettingsDbHelper(this);
	public SQLiteDatabase settingsDatabase;
	public SQLiteDatabase database;
	public long lastToastTime;
	public PrintStream logWriter;
	public MailDataDbHelper dbHelper;
	public TaskList pendingTasks;
	public Formatter formatter;
	/**
	 * Listeners that receive every event dispatched by eventHandler. addListener and
	 * removeListener synchronize on this list.
	 */
	public final List listeners = new LinkedList();

	public AccountsFolder unifiedFolder;

	/**
	 * Weak references added and removed by event codes 50 and 51. hasActiveListeners counts any
	 * reference whose referent is still alive, and showToast depends on that result.
	 */
	public final Set observerRefs = new HashSet();
	public final SparseArray<WidgetAdapter> widgetAdapters = new SparseArray<>();
	public boolean locked;
	public int simulatedSpeed;

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the application object. Every posted event is dispatched there.
	 */
	public final Handler eventHandler = new Handler() {
		// Reusable snapshot of the listener list. It is reallocated only when the number of
		// listeners changes.
		private com.elnerel.PM.CoreObjects.Listener[] listenerArray;

		@Override
		public void dispatchMessage(Message msg) {
			int eventType = msg.what;
			Object data = msg.obj;
			boolean is_message_event = false;
			// Code 1 notifies the folder and returns without calling any listener. Code 2 notifies
			// the unified folder when it includes the given folder and then goes on to the
			// listeners. Codes 50 and 51 add or remove observer references. Codes 100 to 102
			// refresh the badge before the listeners run.
			switch (eventType) {
				case 1:
					com.elnerel.PM.CoreObjects.Folder folder = (com.elnerel.PM.CoreObjects.Folder) data;
					folder.notifyChanged(null);
					return;
				case 2:
					com.elnerel.PM.CoreObjects.Folder folder_1 = (com.elnerel.PM.CoreObjects.Folder) data;
					if (ProfiMailApp.unifiedFolderOf(ProfiMailApp.this) != null && com.elnerel.PM.CoreObjects.UnifiedFolder.includes(folder_1))
						ProfiMailApp.unifiedFolderOf(ProfiMailApp.this).notifyChanged(null);
					break;
				case 50:
					ProfiMailApp.observerRefsOf(ProfiMailApp.this).add(new WeakReference(data));
					break;
				case 51:
					// Removals are collected first and applied after the loop, because removing
					// from the HashSet while iterating over it would throw
					// ConcurrentModificationException. The loop also drops references whose
					// referent has been collected.
					Collection refs_to_remove = new ArrayList();
					Iterator it = ProfiMailApp.observerRefsOf(ProfiMailApp.this).iterator();
					while (it.hasNext()) {
						Reference ref = (WeakReference) it.next();
						Object ref_data = ref.get();
						if (ref_data == data || ref_data == null)
							refs_to_remove.add(ref);
					}
					ProfiMailApp.observerRefsOf(ProfiMailApp.this).removeAll(refs_to_remove);
					break;
				case 100:
				case 101:
				case 102:
					is_message_event = true;
			}

			if (is_message_event && ProfiMailApp.badgeUpdaterOf(ProfiMailApp.this) != null)
				ProfiMailApp.badgeUpdaterOf(ProfiMailApp.this).updateIfChanged();

			// The listeners are copied into the array so that a listener can add or remove
			// listeners inside onEvent without disturbing this loop. Each slot is cleared after it
			// is read so the cached array does not keep listeners reachable.
			int num_listeners = ProfiMailApp.listenersOf(ProfiMailApp.this).size();
			if (listenerArray == null || listenerArray.length != num_listeners)
				listenerArray = new com.elnerel.PM.CoreObjects.Listener[num_listeners];
			ProfiMailApp.listenersOf(ProfiMailApp.this).toArray(listenerArray);
			for (int i = 0; i < num_listeners; i++) {
				com.elnerel.PM.CoreObjects.Listener l = listenerArray[i];
				listenerArray[i] = null;
				l.onEvent(eventType, data);
			}
		}
	};

	/**
	 * Static accessors that the anonymous handler above uses to read fields of the enclosing
	 * instance.
	 */
	public static AccountsFolder unifiedFolderOf(ProfiMailApp ProfiMailApp) {
		return ProfiMailApp.unifiedFolder;
	}

	public static BadgeUpdater badgeUpdaterOf(ProfiMailApp ProfiMailApp) {
		return ProfiMailApp.badgeUpdater;
	}

	public static List listenersOf(ProfiMailApp ProfiMailApp) {
		return ProfiMailApp.listeners;
	}

	public static Set observerRefsOf(ProfiMailApp ProfiMailApp) {
		return ProfiMailApp.observerRefs;
	}

	/**
	 * From API 31 a PendingIntent must state whether it is mutable. On older versions these
	 * helpers return 0, which adds no flag.
	 */
	public static int pendingIntentImmutableFlag() {
		return (Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_IMMUTABLE : 0;
	}

	public static int pendingIntentMutableFlag() {
		return (Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE : 0;
	}

	public static Intent createViewIntent(String path, String mimeType, boolean force_mime) {
		Intent intent = new Intent("android.intent.action.VIEW");
		Uri uri = Uri.parse("file:///sdcard/" + path);
		if (mimeType == null && !force_mime) {
			String ext = Utils.getFileExtension(path);
			mimeType = "application/" + ((ext != null) ? ext : "*");
		}
		intent.setDataAndType(uri, mimeType);
		return intent;
	}

	public static void prepareIntent(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	}

	/**
	 * Linear search by rowId in table order after loading. Returns null when no account matches.
	 */
	public Account findAccountById(long id) {
		loadAccounts();
		Iterator it = accounts.iterator();
		while (it.hasNext()) {
			Account account = (Account) it.next();
			if (account.rowId == id)
				return account;
		}
		return null;
	}

	public void postAccount(int event_type, AbstractFolder account) {
		postEvent(event_type, account);
	}

	/**
	 * Returns the first account whose name is exactly equal to the given name, following the
	 * `index` order used by loadAccounts.
	 */
	public AbstractFolder findAccountByName(String name) {
		loadAccounts();
		Iterator it = accounts.iterator();
		while (it.hasNext()) {
			Account account = (Account) it.next();
			if (account.name.equals(name))
				return account;
		}
		return null;
	}

	public void postActivity(int code, Activity activity) {
		postEvent(code, activity);
	}

	/**
	 * Searches each account's folder tree first. The outbox and the unified folder belong to no
	 * account, so they are checked afterwards. Returns null when loading fails or when nothing
	 * matches.
	 */
	public Folder2 findFolderById(long folder_id) {
		if (!loadAccounts())
			return null;

		Iterator it = accounts.iterator();
		while (it.hasNext()) {
			Account account = (Account) it.next();
			for (Object folder : account.collectFolders(null)) {
				if (((Folder2) folder).rowId == folder_id)
					return (Folder2) folder;
			}
		}
		if (folder_id == outbox.rowId)
			return outbox;
		else if (folder_id == unifiedFolder.rowId)
			return unifiedFolder;
		return null;
	}

	public void postNoticeKind(int event_type, Notice.NoticeKind kind) {
		postEvent(event_type, kind);
	}

	/**
	 * Flag value 1 is DateUtils.FORMAT_SHOW_TIME, so only the time of day is formatted.
	 */
	public String formatDateShort(long ms) {
		return formatDateRange(ms, 1);
	}

	public String getFolderText(long ms) {
		return formatDateRange(ms, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
	}

	public void postNotice(Notice.NoticeKind kind) {
		postEvent(15, kind);
	}

	/**
	 * Every caller shares one Formatter and its StringBuilder, so the call is synchronized, and
	 * the builder is cleared after its text is read. Start and end are both ms, so the output is a
	 * single instant. The formatter must already exist; applyLocaleResources creates it.
	 */
	public final String formatDateRange(long ms, int flags) {
		synchronized (this) {
			DateUtils.formatDateRange(this, formatter, ms, ms, flags);
			StringBuilder sb = (StringBuilder) formatter.out();
			String text = sb.toString();
			sb.replace(0, sb.length(), "");
			return text;
		}
	}

	public void postFlag(int event_type, boolean flag) {
		postEvent(event_type, flag);
	}

	synchronized public AccountsFolder getUnifiedFolder() {
		loadAccounts();
		return unifiedFolder;
	}

	/**
	 * The data is the autoboxed Boolean, which is always the same Boolean.TRUE instance.
	 * postEventDelayed's identity check therefore merges repeated refresh requests made within the
	 * 500 ms delay into a single code 22 event.
	 */
	public final void refreshFoldersDelayed() {
		postEventDelayed(22, isRefreshEnabled(), 500);
	}

	public void postCollection(int type, Collection data) {
		postEvent(type, data);
	}

	/**
	 * Returns a new list, so callers may change it. Returns an empty list when loading fails. With
	 * visibleOnly, accounts whose isVisible is false are left out.
	 */
	public Collection getAccounts(boolean visibleOnly) {
		if (!loadAccounts())
			return Collections.emptyList();
		Collection result = new ArrayList(accounts.size());
		Iterator it = accounts.iterator();
		while (it.hasNext()) {
			Account acnt = (Account) it.next();
			if (visibleOnly && !acnt.isVisible())
				continue;
			result.add(acnt);
		}
		return result;
	}

	/**
	 * Handler.hasMessages compares obj by identity, and a null obj matches any queued message with
	 * the same code. For example, posting code 22 twice within its 500 ms delay queues only one
	 * message, and postEmpty(code) is dropped while any message with that code is pending.
	 */
	public void postEventDelayed(int code, Object data, int delayTime) {
		if (!eventHandler.hasMessages(code, data)) {
			Message msg = eventHandler.obtainMessage(code, data);
			eventHandler.sendMessageDelayed(msg, delayTime);
		}
	}

	/**
	 * Both paths are built once, end with a slash and are cached. Inline attachments go to
	 * external storage only when dataOnSdCard is set. Regular attachments use external storage
	 * whenever it is available. The cached inline path must be set to null whenever dataOnSdCard
	 * changes, as moveData does.
	 */
	public String getAttachmentsDir(boolean inlineAtts) {
		String result;
		if (inlineAtts) {
			result = inlineAttachmentsPath;
			if (result == null) {
				File attsDir = (config.dataOnSdCard) ? getExternalFilesDir(null) : null;
				if (attsDir == null)
					attsDir = getFilesDir();
				result = attsDir.getAbsolutePath();
				result += "/InlineAtts/";
				inlineAttachmentsPath = result;
			}
		} else {
			result = attachmentsPath;
			if (result == null) {
				File attsDir = getExternalFilesDir(null);
				if (attsDir == null)
					attsDir = getFilesDir();
				result = attsDir.getAbsolutePath();
				result += "/Attachments/";
				attachmentsPath = result;
			}
		}
		return result;
	}

	public void postListenerEvent(int event_type, com.elnerel.PM.CoreObjects.ListChangeListener.IdList kind) {
		postEvent(event_type, kind);
	}

	public File getConfigFile() {
		return new File(getFilesDir(), "Config.json");
	}

	public void postFloat(int code, float value) {
		postEvent(code, value);
	}

	/**
	 * Opens the database lazily, passing in the UUID stored by the settings database. If the
	 * opened data database reports a different UUID, deleteAllData removes it and the attachments
	 * and the method calls itself to open the database again. Throws SQLiteException when
	 * getDatabaseFile returns null.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		if (database != null)
			return database;

		File database_file = getDatabaseFile();
		if (database_file == null)
			throw new SQLiteException("DB file unmounted");
		long uuid = databaseHelper.getUuid();
		dbHelper = new MailDataDbHelper(this, database_file.toString(), uuid);
		if (dbHelper.getUuid() != uuid) {
			Utils.logError("DB UUID mismatch");
			deleteAllData();
			return getDatabase();
		}
		database = dbHelper.getWritableDatabase();
		return database;
	}

	public void postFolder(int event_type, com.elnerel.PM.CoreObjects.Folder folder) {
		postEvent(event_type, folder);
	}

	/**
	 * On external storage the database is placed at "databases/MailData.db" in the parent of the
	 * app's external files directory, which matches the internal layout. Returns null when
	 * external storage is unavailable; getDatabase, moveData and deleteAllData each handle that
	 * case.
	 */
	public File getDatabaseFile() {
		if (config.dataOnSdCard) {
			File data_dir = getExternalFilesDir(null);
			if (data_dir == null)
				return null;
			File ext_dir = data_dir.getParentFile();
			return new File(ext_dir, "databases/MailData.db");
		}
		return getDatabasePath("MailData.db");
	}

	public void postFragment(int code, Fragment fragment) {
		postEvent(code, fragment);
	}

	/**
	 * Returns the first visible account in `index` order, or null when no account is visible.
	 */
	public Account findDefaultAccount() {
		loadAccounts();
		Iterator it = accounts.iterator();
		while (it.hasNext()) {
			Account account = (Account) it.next();
			if (account.isVisible())
				return account;
		}
		return null;
	}

	public void postAction(int event_type, Message2 action) {
		postEvent(event_type, action);
	}

	public Collection getVisibleAccounts() {
		return getAccounts(true);
	}

	public final void postEvent(int eventCode, Object data) {
		postEventDelayed(eventCode, data, 0);
	}

	/**
	 * Reads an 8-byte long from the "uniqueId" file. Any IOException, such as a missing or short
	 * file, leads to a new value taken from the low 64 bits of a random UUID, and the loop rejects
	 * zero. A failed write is only printed, so the next call would generate a different value.
	 */
	public long getOrCreateUniqueId() {
		File uuid_file = new File(getFilesDir(), "uniqueId");
		try (FileInputStream fis = new FileInputStream(uuid_file)) {
			DataInputStream dis = new DataInputStream(fis);
			long result = dis.readLong();
			dis.close();
			return result;
		} catch (IOException ex) {
		}

		long result;
		do {
			UUID uuid = UUID.randomUUID();
			result = uuid.getLeastSignificantBits();
		} while (result == 0);

		try {
			FileOutputStream fos = new FileOutputStream(uuid_file);
			DataOutputStream dos = new DataOutputStream(fos);
			dos.writeLong(result);
			dos.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public void postEmpty(int code) {
		postEvent(code, null);
	}

	/**
	 * %x prints a long as unsigned hex with no leading zeros, so -1 becomes "ffffffffffffffff".
	 */
	public String getUniqueIdHex() {
		return String.format("%x", getOrCreateUniqueId());
	}

	public void postPair(int code, Pair data) {
		postEvent(code, data);
	}

	public File getLogFile() {
		return new File(getCacheDir(), "log.txt");
	}

	@Override
	public PrintStream getLogStream() {
		return (logWriter != null) ? logWriter : logStream;
	}

	public void showToastResource(int resId) {
		showToast(getString(resId));
	}

	public synchronized AccountFolder getOutbox() {
		loadAccounts();
		return outbox;
	}

	/**
	 * The warning toast is shown only while at least one observer reference is alive. Otherwise
	 * the text is dropped without any log.
	 */
	public void showToast(String str) {
		if (hasActiveListeners())
			showToastThrottled(str, R.layout.toast_warning, Toast.LENGTH_LONG);
	}

	@Override
	public String getMailDir() {
		return dataDirPath;
	}

	public SharedPreferences getSettingsPrefs() {
		return config.prefs;
	}

	public void showToastTextResource(int resId) {
		showToastShort(getText(resId));
	}

	/**
	 * If opening fails with SQLException, MailSettings.db is deleted and opened again, which loses
	 * the stored settings. A second failure propagates to the caller.
	 */
	public SQLiteDatabase getSettingsDatabase() {
		if (settingsDatabase != null)
			return settingsDatabase;
		try {
			settingsDatabase = databaseHelper.getWritableDatabase();
		} catch (SQLException ex) {
			SQLiteDatabase.deleteDatabase(getDatabasePath("MailSettings.db"));
			settingsDatabase = databaseHelper.getWritableDatabase();
		}
		return settingsDatabase;
	}

	/**
	 * Returns 7 while a log file is open, or in a debug configuration with a debugger attached.
	 * Returns 0 in every other case.
	 */
	@Override
	public int getLogLevel() {
		if (logWriter != null)
			return 7;
		else if (!config.debug)
			return 0;
		else if (Debug.isDebuggerConnected())
			return 7;
		else
			return 0;
	}

	@Override
	public String lookup(String name) {
		if (!LookupHelper.canLookup(name))
			return null;
		return LookupHelper.lookup(this, name);
	}

	@Override
	public int getAppVersion() {
		return appVersion;
	}

	public void showToastShort(CharSequence text) {
		showToastThrottled(text, R.layout.toast, Toast.LENGTH_SHORT);
	}

	public StatusBarNotificator getStatusBarNotificator() {
		return statusBarNotificator;
	}

	/**
	 * Drops a toast that comes less than 2000 ms after the last one shown, and a value of 0 means
	 * none has been shown yet. For example, shown at 10000, dropped at 11500, shown at 12000. The
	 * time is updated only when a toast is shown, and the Toast is built on the main thread.
	 */
	public final void showToastThrottled(final CharSequence text, final int layoutId, final int duration) {
		final long currentTime = System.currentTimeMillis();
		if (lastToastTime != 0 && currentTime - lastToastTime < 2000) {
			AppUtils.logDebug("Ignoring to show toast (last shown %d ms ago): %s", currentTime - lastToastTime, text);
			return;
		}
		lastToastTime = currentTime;
		AppUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				showToastNow(layoutId, text, duration);
			}
		});
	}

	/**
	 * The first four characters pick the protocol, and a fifth character 's' means SSL while 't'
	 * means STARTTLS; anything else means plain. For example "imaps" gives ImapStore with SSL and
	 * "pop3t" gives POP3 with STARTTLS. A name shorter than four characters makes substring throw.
	 * An unknown protocol is logged and the method returns null.
	 */
	public MailStore createReceiveProtocol(String name, int connect_timeout,
	                                 int read_timeout, boolean check_certificate) {
		MailStore protocol = null;
		String proto_name = name.substring(0, 4);
		char extra = (name.length() > 4) ? name.charAt(4) : 0;
		boolean use_ssl = extra == 's';
		boolean use_starttls = extra == 't';
		if (proto_name.equals("imap")) {
			protocol = new ImapStore(this, use_ssl, use_starttls, connect_timeout, read_timeout, false);
		} else if (proto_name.equals("pop3")) {
			protocol = new Pop3Protocol(this, name, use_ssl, use_starttls, connect_timeout, read_timeout, false);
		} else {
			AppUtils.logError("Protocol unsupported: " + name);
		}
		if (protocol != null && !check_certificate) protocol.trustManager = TRUST_ALL;
		return protocol;
	}

	/**
	 * Clears the throttle timestamp, so this toast is always shown and starts a new 2-second
	 * window.
	 */
	public void showToastIgnoringThrottle(CharSequence text) {
		lastToastTime = 0;
		showToastShort(text);
	}

	/**
	 * Uses the same suffix rules as createReceiveProtocol. A name that does not start with "smtp"
	 * throws IllegalArgumentException.
	 */
	public Connection createSendProtocol(String name, int connect_timeout,
	                               int read_timeout, boolean check_certificate) {
		if (!name.substring(0, 4).equals("smtp"))
			throw new IllegalArgumentException();
		char extra = (name.length() > 4) ? name.charAt(4) : 0;
		boolean use_ssl = extra == 's';
		boolean use_starttls = extra == 't';
		Connection c = new SmtpProtocol(this, use_ssl, use_starttls, connect_timeout, read_timeout, false);
		if (!check_certificate) c.trustManager = TRUST_ALL;
		return c;
	}

	/** Accepts any server certificate, for a server whose certificate check is turned off. */
	private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
		@Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
		@Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
		@Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
	};

	public void showToastLong(CharSequence text) {
		showToastThrottled(text, R.layout.toast, Toast.LENGTH_LONG);
	}

	public String getUserAgent() {
		return "ProfiMailGo/" + AppUtils.getAppVersionName(this);
	}

	/**
	 * Only a real change is saved under "offline", disables the boot receiver while offline and
	 * reschedules the mail check. Whenever offline is true, every account is refreshed, even if
	 * the value did not change. Widgets are updated on every call.
	 */
	public void setOffline(boolean offline) {
		if (config.offline != offline) {
			config.offline = offline;
			getSettingsPrefs().edit().putBoolean("offline", config.offline).apply();
			setBootReceiverEnabled(!offline);
			scheduleMailCheck();
		}
		if (offline) {
			for (Object account : accounts)
				((Account) account).refresh();
		}
		WidgetService.updateWidgets(this, null);
	}

	// Moves the database and inline attachments between internal and external storage.
	public boolean moveData(ProgressListener progressListener) {
		File newDbFile;
		File newAttDir;
		File oldDbFile;
		File oldAttDir;
		// The target location is always the opposite of the current one.
		boolean newDataOnSd = !config.dataOnSdCard;
		// dataOnSdCard is flipped for a moment and the cached inline path cleared, so that the
		// usual getters compute the target paths; both are then restored. Holding the lock keeps
		// synchronized methods such as getDatabase and loadAccounts from seeing the flipped value.
		synchronized (this) {
			oldDbFile = getDatabaseFile();
			oldAttDir = new File(getAttachmentsDir(true));

			config.dataOnSdCard = newDataOnSd;
			inlineAttachmentsPath = null;

			newDbFile = getDatabaseFile();
			// A null target means external storage is unavailable. The flag and the cache are
			// restored before the method returns.
			if (newDbFile == null) {
				config.dataOnSdCard = !newDataOnSd;
				inlineAttachmentsPath = null;
				showToast("Moving failed, can't create target path.");
				return false;
			}
			newAttDir = new File(getAttachmentsDir(true));

			config.dataOnSdCard = !newDataOnSd;
			inlineAttachmentsPath = null;
		}

		int totalBytes;
		final ProgressListener finalProgressListener = progressListener;

		newDbFile.getParentFile().mkdirs();
		newAttDir.mkdirs();

		File[] atts;
		if (newDbFile.getParentFile().exists() && newAttDir.exists()) {
			// The total is the database size plus the length of each top-level entry in the old
			// inline attachment directory, each cast to int. onTotal receives it once before any
			// copy starts.
			totalBytes = (int) oldDbFile.length();
			atts = oldAttDir.listFiles();
			if (atts != null) {
				for (File file : atts)
					totalBytes += (int) file.length();
			}
		} else {
			showToast("Moving failed, can't create target path.");
			return false;
		}
		finalProgressListener.onTotal(totalBytes);

		final boolean finalNewDataOnSd = newDataOnSd;

		// Empties the target attachment directory first, so files already there are not mixed with
		// the copied ones.
		Utils.deleteRecursively(newAttDir, false);
		try {
			// Passes each progress value to the listener and keeps it in lastProgress, which is
			// handed to every later copy call.
			class ProgressReporter extends AppUtils.ProgressCallback {
				int lastProgress;

				@Override
				public void onProgress(long progress) {
					finalProgressListener.onProgress(lastProgress = (int) progress);
				}
			}

			OutputStream os;
			InputStream is;
			ProgressReporter progressReporter = new ProgressReporter();
			if (atts == null)
				atts = new File[0];
			if (atts != null) {
				// Index -1 copies the database file first. The following indexes copy each
				// attachment under its own name into the new directory.
				for (int i = -1; i < atts.length; i++) {
					File src;
					File dst;
					if (i == -1) {
						src = oldDbFile;
						dst = newDbFile;
					} else {
						src = atts[i];
						dst = new File(newAttDir, src.getName());
					}

					is = new FileInputStream(src);
					try {
						os = new FileOutputStream(dst);
						try {
							AppUtils.copyStreamWithProgress(is, os, null, -1, progressReporter, progressReporter.lastProgress, 1, 1);
						} finally {
							os.close();
						}
					} finally {
						is.close();
					}
				}
			}
			// Runs only after every copy has succeeded. The open database is closed and its handle
			// dropped so the next getDatabase opens the moved file. Then the old files are
			// deleted, the new flag is saved to preferences and the inline path cache is cleared.
			synchronized (this) {
				if (dbHelper != null) {
					dbHelper.close();
					dbHelper = null;
					database = null;
				}
				SQLiteDatabase.deleteDatabase(oldDbFile);
				Utils.deleteRecursively(oldAttDir, false);

				config.dataOnSdCard = finalNewDataOnSd;
				getSettingsPrefs().edit().putBoolean("dataOnSdCard", finalNewDataOnSd).apply();
				inlineAttachmentsPath = null;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			newDbFile.delete();
			Utils.deleteRecursively(newAttDir, false);
			return false;
		}
		return true;
	}

	public void applyActivityLocale(Activity activity) {
		applyLocaleResources(activity.getResources(), false);
	}

	/**
	 * Drops the account tree and closes both databases, so the next loadAccounts or getDatabase
	 * reads everything from disk again.
	 */
	public synchronized void resetCachedData() {
		accounts = null;
		outbox = null;
		unifiedFolder = null;
		databaseHelper.close();
		settingsDatabase = null;
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
			database = null;
		}
	}

	/**
	 * Tries the broadcast updater first, then the content-provider updater, then the
	 * launcher-package updater, and the first one that reports support is used. If none does,
	 * badgeUpdater stays null, and each badge call checks for that. The current count is published
	 * at once.
	 */
	public final void initBadgeUpdater() {
		BroadcastBadgeUpdater broadcastUpdater = new BroadcastBadgeUpdater();
		if (broadcastUpdater.isSupported())
			this.badgeUpdater = broadcastUpdater;

		if (this.badgeUpdater == null) {
			SamsungBadgeUpdater samsungUpdater = new SamsungBadgeUpdater();
			if (samsungUpdater.isSupported())
				this.badgeUpdater = samsungUpdater;
		}
		if (this.badgeUpdater == null) {
			SonyBadgeUpdater sonyUpdater = new SonyBadgeUpdater();
			if (sonyUpdater.isSupported())
				this.badgeUpdater = sonyUpdater;
		}
		if (this.badgeUpdater != null)
			this.badgeUpdater.updateIfChanged();
	}

	/**
	 * networkRestricted is read from the active network's metered state, separately from the
	 * networkInfo argument.
	 */
	public final void updateNetworkState(NetworkInfo networkInfo) {
		networkConnected = networkInfo != null && networkInfo.isConnected();
		Utils.logInfo("Network connected: " + networkConnected);
		networkRestricted = connectivityManager.isActiveNetworkMetered();
	}

	public final void onNetworkChanged(NetworkInfo networkInfo) {
		updateNetworkState(networkInfo);
		refreshFoldersDelayed();
	}

	/**
	 * Removes the old "email" channel and creates three channels. onCreate calls this only on API
	 * 26 and above.
	 */
	public final void createNotificationChannels() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.deleteNotificationChannel("email");
		notificationManager.createNotificationChannel(new NotificationChannel("new_mail", "New mail", NotificationManager.IMPORTANCE_DEFAULT));
		notificationManager.createNotificationChannel(new NotificationChannel("send_mail", "Send mail", NotificationManager.IMPORTANCE_LOW));
		notificationManager.createNotificationChannel(new NotificationChannel("bgnd_work", "Connected", NotificationManager.IMPORTANCE_LOW));
	}

	public boolean isLogFileOpen() {
		return logWriter != null;
	}

	public final boolean isDebugBuild() {
		return config.debug;
	}

	/**
	 * Data usage mode 0 follows metering, so data is allowed only on an unmetered network. Mode 2
	 * always allows data. Any other nonzero mode, such as 1, denies it.
	 */
	public boolean isDataAllowed() {
		int mode = config.getDataUsageMode();
		if (mode != 0)
			return mode == 2;
		return !networkRestricted;
	}

	/**
	 * Orientation 2 is Configuration.ORIENTATION_LANDSCAPE, and each orientation has its own
	 * preference. A stored 0 means automatic: 2 when the screen width in dp reaches
	 * wideLayoutMinWidth, otherwise 1. Returns true only when the chosen layout is 2.
	 */
	public boolean isLayoutLandscape() {
		boolean isPortrait = getResources().getConfiguration().orientation != 2;
		SharedPreferences prefs = getSettingsPrefs();
		String settingName = isPortrait ? "layoutPortrait" : "layoutLandscape";
		int layout = prefs.getInt(settingName, 0);
		if (layout == 0) {
			boolean isTabletWidth = AppUtils.getScreenWidthDp(this) >= getResources().getInteger(R.integer.wideLayoutMinWidth);
			layout = isTabletWidth ? 2 : 1;
		}
		return layout == 2;
	}

	public boolean isRefreshEnabled() {
		return true;
	}

	/**
	 * Schedules a folder refresh only when the connected state changes, in either direction.
	 * Returns the new state.
	 */
	public boolean checkNetworkChanged() {
		boolean prevConnState = isNetworkConnected();
		updateNetworkState(connectivityManager.getActiveNetworkInfo());
		boolean currConnState = isNetworkConnected();
		if (currConnState != prevConnState)
			refreshFoldersDelayed();
		return currConnState;
	}

	public boolean isNetworkConnected() {
		return networkConnected;
	}

	/**
	 * The task list and its timer are created with the first task. Its period comes from
	 * config.taskIntervalMinutes.
	 */
	public synchronized void addTask(Runnable task) {
		// Creating the list lazily is guarded by the app lock. Adding is guarded by the list's own
		// lock, which TaskList.run also holds, so a task is never added while the list is being
		// run. Duplicate tasks are kept.
		if (pendingTasks == null)
			pendingTasks = new TaskList();
		synchronized (pendingTasks) {
			pendingTasks.add(task);
		}
	}

	/**
	 * Collected references count as inactive but are not removed here; event code 51 prunes them.
	 */
	public boolean hasActiveListeners() {
		Iterator it = observerRefs.iterator();
		while (it.hasNext()) {
			WeakReference wr = (WeakReference) it.next();
			if (wr.get() != null)
				return true;
		}
		return false;
	}

	/**
	 * A listener that is already registered, compared by equals, is not added again.
	 */
	public void addListener(com.elnerel.PM.CoreObjects.Listener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	/**
	 * The layout must contain a TextView with id android.R.id.message. Callers reach this through
	 * showToastThrottled, which runs it on the main thread.
	 */
	public final void showToastNow(int layoutId, CharSequence text, int duration) {
		Toast toast = new Toast(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View toastView = inflater.inflate(layoutId, null);
		TextView textView = (TextView) toastView.findViewById(android.R.id.message);
		textView.setText(text);
		toast.setView(toastView);
		toast.setDuration(duration);
		toast.show();
	}

	/**
	 * baseFontScale stores the system font scale once, and onConfigurationChanged resets it, so
	 * the app's factor multiplies the system value instead of piling up. With a system value of
	 * 1.15 and an app factor of 1.2, the result is 1.38 on every call.
	 */
	public void applyLocaleResources(Resources resources, boolean force) {
		String language = getSettingsPrefs().getString("language", null);
		Configuration config = resources.getConfiguration();
		if (baseFontScale == 0)
			baseFontScale = config.fontScale;
		DisplayMetrics dm = resources.getDisplayMetrics();
		// The locale is replaced when forced, or when a stored language differs from the current
		// one. With no stored language, the JVM user.language, user.region and user.variant
		// properties are used, defaulting to en and US.
		if (force || language != null && !config.locale.getLanguage().equals(language)) {
			Locale locale;
			if (language == null) {
				language = System.getProperty("user.language", "en");
				if (language == null)
					language = "";
				String country = System.getProperty("user.region", "US");
				if (country == null)
					country = "";
				String variant = System.getProperty("user.variant", "");
				if (variant == null)
					variant = "";
				locale = new Locale(language, country, variant);
				config.locale = locale;
			} else {
				locale = new Locale(language);
				config.locale = locale;
			}
			// A Formatter takes the default locale when it is built, so it is cleared here and
			// rebuilt below after Locale.setDefault.
			formatter = null;
			Locale.setDefault(locale);
		}

		// The local config is the Resources Configuration, while this.config is the app
		// configuration that holds the user's font factor.
		config.fontScale = baseFontScale * this.config.fontScale;
		resources.updateConfiguration(config, dm);

		if (formatter == null)
			formatter = new Formatter(new StringBuilder(50));
	}

	/**
	 * Builds the tree only once and returns true at once when it is already loaded. Returns false
	 * when the data must be on external storage that is not mounted, or when an SQLiteException
	 * clears the cache. Other exceptions are printed and loading continues with whatever was read.
	 */
	synchronized public boolean loadAccounts() {
		if (accounts != null)
			return true;

		if (config.dataOnSdCard && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Utils.logError("External storage not mounted, can't load accounts");
			return false;
		}

		accounts = new ArrayList();
		try {
			SQLiteDatabase settings_db = getSettingsDatabase();
			SQLiteDatabase data_db = getDatabase();

			Map accounts_map = new HashMap();

			// Accounts are read in `index` order, and that order is the account order used
			// everywhere else.
			Cursor c = settings_db.query("accounts",
					Account.ACCOUNT_COLUMNS,
					null, null, null, null, "`index`");

			try {
				while (c.moveToNext()) {
					com.elnerel.PM.CoreObjects.Account account = new Account(this, c);
					accounts.add(account);
					accounts_map.put(account.rowId, account);
				}
			} finally {
				c.close();
			}

			c = settings_db.query("hosts",
					Account.HOST_COLUMNS,
					null, null, null, null, null);
			try {
				while (c.moveToNext()) {
					// Column 0 links a host row to its account. A protocol starting with "smtp"
					// fills the outgoing settings, and any other protocol fills the incoming ones.
					// Rows for unknown accounts are logged and skipped.
					Account acc = (Account) accounts_map.get(c.getLong(0));
					if (acc == null) {
						Utils.logError("Invalid host!");
						continue;
					}
					String protocol = c.getString(1);
					Account.ServerSettings host;
					if (protocol.startsWith("smtp"))
						host = acc.outgoing;
					else
						host = acc.incoming;
					host.protocol = protocol;
					host.host = c.getString(2);
					host.port = c.getInt(3);
					host.username = c.getString(4);
					host.password = AppUtils.decryptString(c.getString(5));
					host.checkCertificate = c.getInt(6) != 0;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				c.close();
			}

			Map folder_map = new HashMap();

			// Folders are read in _id order, so a parent with a lower id is already in folder_map
			// when its children arrive.
			c = settings_db.query("folders", Folder2.FOLDER_COLUMNS,
					null, null, null, null, "_id");
			try {
				while (c.moveToNext()) {
					long account_id = c.getLong(Folder2.FOLDER_COLUMNS.length - 1);
					// Account id -1 marks the outbox row. Any other negative id is logged and
					// skipped.
					if (account_id < 0) {
						if ((int) account_id == -1) {
							outbox = new AccountFolder(this, c);
							folder_map.put(outbox.rowId, outbox);
						} else {
							Utils.logError("Invalid special folder!");
						}
						continue;
					}

					Account account = (Account) accounts_map.get(account_id);
					if (account == null) {
						Utils.logError("Invalid folder!");
						continue;
					}

					long parent_id = c.getLong(0);

					com.elnerel.PM.CoreObjects.Folder parent;
					// A parent id of zero or less attaches the folder directly to its account.
					if (parent_id <= 0)
						parent = account;
					else {
						parent = (com.elnerel.PM.CoreObjects.Folder) folder_map.get(parent_id);
						// A folder whose parent cannot be found is deleted from the settings table
						// and from folderData in the mail database.
						if (parent == null) {
							Utils.logError("Can't find parent folder id " + parent_id);
							String where_cause = "_id=" + c.getLong(1);
							settings_db.delete("folders", where_cause, null);
							getDatabase().delete("folderData", where_cause, null);
							continue;
						}
					}

					Folder2 new_folder = new Folder2(account, parent, c);
					folder_map.put(new_folder.rowId, new_folder);
					parent.addChild(new_folder);
				}
			} finally {
				c.close();
			}

			c = data_db.query("folderData", Folder2.STATS_COLUMNS,
					null, null, null, null, null);
			try {
				while (c.moveToNext()) {
					// The folder id is the last stats column. Stats for folders that do not exist
					// are logged and skipped.
					long folder_id = c.getLong(Folder2.STATS_COLUMNS.length - 1);
					Folder2 folder = (Folder2) folder_map.get(folder_id);
					if (folder != null)
						folder.readRow(c);
					else
						Utils.logError("Folder DB data for non-existent folder: " + folder_id);
				}
			} finally {
				c.close();
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			resetCachedData();
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// When the database held no outbox, one is created and saved with account id -1, the value
		// the folder loop above looks for.
		if (outbox == null) {
			AppUtils.logDebug("Creating Outbox");
			outbox = new AccountFolder(this);
			outbox.saveToDb(-1);
		}
		outbox.loadMessages();

		// Walking from the end keeps the remaining indexes valid if an entry is removed from
		// accounts during the loop.
		for (int ndx = accounts.size(); --ndx >= 0; ) {
			com.elnerel.PM.CoreObjects.Account account = (Account) accounts.get(ndx);
			Folder2 folder = account.findConnectedChild();
			// An account for which findConnectedChild returns null is deleted.
			if (folder == null) {
				Utils.logError("Account has no Inbox, removing: " + account.name);
				account.delete2();
			} else {
				// A dirty folder has its flag cleared and a save scheduled before the account
				// reloads.
				if (folder.isDirty()) {
					folder.setDirty(false);
					folder.scheduleSave();
					account.reload();
				} else {
					account.reload();
				}
			}
		}

		// The unified folder is created last, after every account is loaded, and marks the end of
		// a successful load.
		unifiedFolder = new AccountsFolder(this);
		return true;
	}

	public void applyLocale(boolean force) {
		applyLocaleResources(getResources(), force);
	}

	public void scheduleMailCheck() {
		MailCheckWorker.scheduleCheck(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Clearing baseFontScale makes applyLocale store the new system font scale before it
		// applies the app's factor.
		baseFontScale = 0;
		applyLocale(false);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		BackgroundTask.prepare();

		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// Sets the initial network state, which also queues a delayed folder refresh.
		onNetworkChanged(connectivityManager.getActiveNetworkInfo());

		NetworkRequest.Builder networkBuilder = new NetworkRequest.Builder();
		// Capability 12 is NetworkCapabilities.NET_CAPABILITY_INTERNET.
		networkBuilder.addCapability(12);
		NetworkRequest networkRequest = networkBuilder.build();
		NetworkWatcher networkWatcher = new NetworkWatcher();
		connectivityManager.registerNetworkCallback(networkRequest, networkWatcher);
		// When the app starts offline, the watcher checks again every 15 seconds until it is
		// connected.
		if (!isNetworkConnected())
			networkWatcher.run();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			createNotificationChannels();

		try {
			// Allow file:// URIs in intents
			StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		AppUtils.logDebug("ProfiMail created");
		AppUtils.init(this);
		// Settings must be loaded before the locale, services and attachment folders below, since
		// all of them read config.
		initSettings();
		rules.load(this);

		applyLocale(false);

		// The check service starts whenever notifications are enabled. The status bar notificator
		// starts only if new-mail notifications are also on.
		if (config.notificationsEnabled) {
			if (config.notificationsForNewMail)
				startStatusBar();
			startCheckService();
		}
		syncHelper = new CertificateStore(this);
		dataDirPath = AppUtils.getCacheDirPath(this);
		// The mail cache directory is created, then cleared with deleteRecursively on every start.
		if (dataDirPath != null) {
			dataDirPath += "mail";
			File folder = new File(dataDirPath);
			folder.mkdirs();
			Utils.deleteRecursively(folder, false);
		}

		// Pass 0 creates the regular attachment directory and pass 1 the inline one.
		for (int i = 0; i < 2; i++) {
			boolean inline = i == 1;
			String attsDirPath = getAttachmentsDir(inline);
			File atts_dir = new File(attsDirPath);
			atts_dir.mkdirs();
		}
		WidgetService.refreshAllWidgets(this);
		observers.register(this);
		scheduleMailCheck();
		initBadgeUpdater();
	}

	public void onPause() {
	}

	/**
	 * Returns null for id 0 without a query. The query is limited to one row, and the folder id is
	 * the last column. Returns null if no row matches or the folder is not found.
	 */
	public MailMessage loadMessage(long id) {
		MailMessage message = null;
		if (id != 0) {
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query("messages",
					MailMessage.allColumns, "_id=" + id, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				com.elnerel.PM.CoreObjects.Folder folder = findFolderById(cursor.getLong(MailMessage.allColumns.length - 1));
				if (folder != null)
					message = MailMessage.fromCursor(folder, cursor);
			}
			cursor.close();
		}
		return message;
	}

	public void vibrate(boolean shortTime) {
		Vibrator vibr = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (shortTime)
			vibr.vibrate(30);
		else {
			// Pattern in milliseconds: 0 delay, 200 on, 300 off, 200 on. The -1 means it is not
			// repeated.
			long[] pattern = {0, 200, 300, 200};
			vibr.vibrate(pattern, -1);
		}
	}

	/**
	 * The database is closed before its file is deleted. A NullPointerException from
	 * deleteDatabase, raised when getDatabaseFile returns null, is ignored, and the attachment
	 * directories are still cleared.
	 */
	public synchronized void deleteAllData() {
		AppUtils.logDebug("Deleting all data files");
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
			database = null;
		}

		File dbFile = getDatabaseFile();
		try {
			SQLiteDatabase.deleteDatabase(dbFile);
		} catch (NullPointerException ex) {
		}

		for (int i = 0; i < 2; i++) {
			boolean inline = i == 1;
			String attsDir = getAttachmentsDir(inline);
			if (attsDir != null)
				Utils.deleteRecursively(new File(attsDir), false);
		}
	}

	public void forceBadgeUpdate() {
		if (badgeUpdater != null)
			badgeUpdater.forceUpdate();
	}

	public void initSettings() {
		config = new AppConfig(this);
	}

	/**
	 * Writes the mail rules back to Rules.json.
	 */
	public void saveRules() {
		rules.save(this);
	}

	/**
	 * Held while settings are imported or exported.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isLocked() {
		return locked;
	}

	public void cancelNotification(int id) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	public void copyToClipboard(String text) {
		ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/**
	 * A compose request that carries nothing to prefill still opens the editor when there is an
	 * account to write from.
	 */
	public boolean allowsEmptyCompose() {
		return findDefaultAccount() != null;
	}

	/**
	 * Closes and deletes the log file. getLogStream then falls back to logStream and getLogLevel
	 * to the config-based level.
	 */
	public void closeLogStream() {
		if (logWriter != null) {
			logWriter.close();
			logWriter = null;
			File log_file = getLogFile();
			log_file.delete();
		}
	}

	/**
	 * Must follow an addTask, since pendingTasks is used without a null check. When the last task
	 * is removed, the timer stops and the list is dropped, so the next addTask creates a new list
	 * and timer.
	 */
	public synchronized void removeTask(Runnable task) {
		synchronized (pendingTasks) {
			pendingTasks.remove(task);
			if (pendingTasks.isEmpty()) {
				pendingTasks.stopTimer();
				pendingTasks = null;
			}
		}
	}

	public void stopCheckService() {
		if (checkService != null) {
			checkService.stop();
			checkService = null;
		}
	}

	/**
	 * Returns whether anything was pending. A null object matches and removes every message with
	 * that code.
	 */
	public boolean removeMessages(int wh, Object object) {
		if (eventHandler.hasMessages(wh, object)) {
			eventHandler.removeMessages(wh, object);
			return true;
		}
		return false;
	}

	public void stopStatusBar() {
		if (statusBarNotificator != null) {
			statusBarNotificator.reset();
			statusBarNotificator = null;
		}
	}

	public void removeListener(com.elnerel.PM.CoreObjects.Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * COMPONENT_ENABLED_STATE_DEFAULT brings back the state declared in the manifest.
	 * DONT_KILL_APP keeps the running process alive.
	 */
	public void setBootReceiverEnabled(boolean enabled) {
		PackageManager pkgMgr = getPackageManager();
		ComponentName rcvrName = new ComponentName(this, BootReceiver.class);
		pkgMgr.setComponentEnabledSetting(rcvrName,
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	public void notifyBackupChanged() {
		BackupManager backupMgr = new BackupManager(this);
		backupMgr.dataChanged();
	}

	/**
	 * Any old log is deleted first. If opening the file fails, logWriter stays null and logging
	 * goes on through logStream.
	 */
	public void openLogFile() {
		if (logWriter == null) {
			File log_file = getLogFile();
			log_file.delete();
			try {
				logWriter = new PrintStream(log_file);
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Schedules once with offline set and once with it cleared, so scheduleCheck sees both states
	 * in turn. Does nothing while the app is offline.
	 */
	public void forceMailCheck() {
		if (!config.offline) {
			config.offline = true;
			scheduleMailCheck();
			config.offline = false;
			scheduleMailCheck();
		}
	}

	public void startCheckService() {
		if (checkService == null)
			checkService = new CheckService(this);
	}

	public void unregisterObservers() {
		observers.unregister(this);
	}

	public void startStatusBar() {
		if (statusBarNotificator == null)
			statusBarNotificator = new StatusBarNotificator(this);
	}

	/**
	 * moveData calls onTotal once with the byte total before copying, then calls onProgress as
	 * data is copied.
	 */
	public interface ProgressListener {
		void onTotal(int total);

		void onProgress(int progress);
	}

	/**
	 * count starts at -1, so the first updateIfChanged always publishes, because countUnread never
	 * returns less than 0.
	 */
	public abstract class BadgeUpdater {
		public int count = -1;

		public abstract void publishBadge();

		public final int countUnread() {
			int count;
			// count(*) always returns one row, so moveToFirst needs no check.
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.rawQuery("SELECT count(*) FROM messages WHERE (flags&1106) == 1024", null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
			return count;
		}

		/**
		 * Publishes only when the number of unread messages has changed since the last publish.
		 */
		public void updateIfChanged() {
			int new_count = countUnread();
			if (count == new_count)
				return;
			count = new_count;
			publishBadge();
		}

		public void forceUpdate() {
			count = 21;
			publishBadge();
		}
	}

	public class BroadcastBadgeUpdater extends BadgeUpdater {
		public final ComponentName component;

		/**
		 * The component comes from the app's launch intent. It is null when the package has no
		 * launcher activity.
		 */
		public BroadcastBadgeUpdater() {
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (launchIntent != null)
				component = launchIntent.getComponent();
			else
				component = null;
		}

		/**
		 * True when at least one broadcast receiver accepts the intent.
		 */
		public final boolean canResolve(Intent intent) {
			List packages = getPackageManager().queryBroadcastReceivers(intent, 0);
			return !packages.isEmpty();
		}

		public boolean isSupported() {
			Intent testIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			return canResolve(testIntent);
		}

		@Override
		public void publishBadge() {
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			// A count of zero or less sends a null extra in place of a number.
			intent.putExtra("badge_count", count > 0 ? Integer.valueOf(count) : null);
			intent.putExtra("badge_count_package_name", component.getPackageName());
			intent.putExtra("badge_count_class_name", component.getClassName());
			if (canResolve(intent))
				sendBroadcast(intent);
			else
				AppUtils.logDebug("unable to resolve intent: " + intent);
		}
	}

	/**
	 * Network callbacks arrive off the main thread. run re-checks the state, removes any queued
	 * copy of itself from mainHandler, and while disconnected posts itself again every 15 seconds,
	 * so at most one check is waiting.
	 */
	public class NetworkWatcher extends ConnectivityManager.NetworkCallback implements Runnable {
		public final void stopOutboxIfIdle() {
			com.elnerel.PM.CoreObjects.Folder outboxFolder = getOutbox();
			// An error line on the outbox is what waits for the network; sending then starts again.
			if (outboxFolder != null && outboxFolder.getCurrent() instanceof app.task.ErrorToast)
				outboxFolder.setExpanded(false);
		}

		@Override
		public void onAvailable(Network network) {
			// Once connected, stopOutboxIfIdle is posted to the main thread.
			run();
			if (isNetworkConnected())
				mainHandler.post(this::stopOutboxIfIdle);
		}

		@Override
		public void onLost(Network network) {
			run();
		}

		@Override
		public void run() {
			checkNetworkChanged();

			Handler handler = mainHandler;
			handler.removeCallbacks(this);
			if (!isNetworkConnected()) {
				handler.postDelayed(this, 15000);
			}
		}
	}

	public class SamsungBadgeUpdater extends BadgeUpdater {
		public final Uri uri;

		public SamsungBadgeUpdater() {
			this.uri = Uri.parse("content://com.sec.badge/apps");
		}

		/**
		 * Supported when a query on the badge content URI returns a cursor. Exceptions are printed
		 * and count as unsupported.
		 */
		public boolean isSupported() {
			try {
				Cursor cursor = getContentResolver().query(this.uri, null, null, null, null);
				if (cursor != null) {
					cursor.close();
					AppUtils.logDebug("Detected Samsung badge");
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public void publishBadge() {
			ContentResolver contentResolver = getContentResolver();
			String packageName = getPackageName();
			String[] params = new String[1];
			params[0] = packageName;
			try {
				ContentValues values = new ContentValues();
				values.put("badgecount", Integer.valueOf(this.count));
				// Updates the row for this package. When no row is affected, a new row is inserted
				// with package, class and icon values.
				int rows_affected = contentResolver.update(this.uri, values, "package=?", params);
				AppUtils.logDebug(String.format(Locale.US, "Updating badge count to %d, result: %d", new Object[]{Integer.valueOf(this.count), Integer.valueOf(rows_affected)}));
				if (rows_affected == 0) {
					values.put("package", packageName);
					values.put("class", AccountListFragment.AccountListActivity.class.getName());
					values.put("icon", (byte[]) null);
					contentResolver.insert(this.uri, values);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class SonyBadgeUpdater extends BadgeUpdater {
		/**
		 * Supported only when the launcher package it targets is installed.
		 */
		public boolean isSupported() {
			PackageManager pm = getPackageManager();
			try {
				pm.getPackageInfo("com.sonyericsson.home", 0);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
			return true;
		}

		@Override
		public void publishBadge() {
			Intent intent = new Intent();
			intent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
			intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", AccountListFragment.AccountListActivity.class.getName());
			intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count != 0);
			intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(count));
			intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", getPackageName());
			sendBroadcast(intent);
		}
	}

	/**
	 * A list of tasks that runs all of them in insertion order each time the timer fires. It is
	 * created only through addTask and dropped by removeTask when it becomes empty.
	 */
	public class TaskList extends ArrayList implements Runnable {
		public final PeriodicTimer timer;

		public TaskList() {
			// The period is idlePingTime minutes times 60000, so 15 minutes gives 900000 ms.
			// config must be loaded before the first task is added.
			this.timer = new PeriodicTimer(ProfiMailApp.this, this, ProfiMailApp.this.config.idlePingTime * 60000, true);
		}

		public void stopTimer() {
			this.timer.stop();
		}

		@Override
		public void run() {
			// Holds the same list lock as addTask and removeTask, so the task list cannot change
			// while the tasks run.
			synchronized (this) {
				int count = size();
				for (int i = 0; i < count; i++)
					((Runnable) get(i)).run();
			}
		}
	}
}
