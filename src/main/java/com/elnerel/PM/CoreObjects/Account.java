/*
 * Models a mail account kept in the settings database's "accounts" table, with its incoming and
 * outgoing servers in "hosts". It also acts as the root node of the account's folder tree. An
 * instance is built from a cursor laid out as ACCOUNT_COLUMNS, edited through bit-field accessors
 * over flags, autoMailCheck and manualMailCheck, and written back by saveAccount, which rewrites
 * both host rows on every save. Mail checks build a filtered folder collection and hand it to
 * FolderChain, which syncs one folder at a time; each finished task starts the next folder from a
 * shared iterator. The inner AccountItem and AccountViewHolder show the account in a list with its
 * action menu, including a confirmed delete that runs delete2 in the background.
 */
package com.elnerel.PM.CoreObjects;

import app.actionbar.ActionItemBar;
import app.actions.AccountDetailsAction;
import app.actions.Dialogs;
import app.cert.ListItem;
import app.task.EmptyFolderTask;
import app.task.ErrorToast;
import app.task.SyncFolderTask;
import app.task.TimedTask;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.EmailAddress;

import mail.imap.ImapFolder;

import mail.Connection;
import mail.MailException;
import mail.MailStore;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elnerel.PM.DbUtils;
import com.elnerel.PM.Fragment.AccountListFragment;
import com.elnerel.PM.Fragment.ComposeActivity;
import com.elnerel.PM.Fragment.FolderTreeFragment;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public final class Account extends AbstractFolder implements Cloneable {
	/**
	 * Indexed by iconIndex; loadIcon resets any stored index at or beyond this array's length to
	 * 0, so getIconResId stays in range for values read from the database.
	 */
	public static final int[] ICON_RES_IDS = new int[]{
			R.drawable.i_mx_yellow_24dp,
			R.drawable.i_envelope_24dp,
			R.drawable.i_google_24dp,
			R.drawable.i_headphones_24dp,
			R.drawable.i_key_24dp,
			R.drawable.i_padlock_24dp,
			R.drawable.i_conference_24dp,
			R.drawable.i_desktop_24dp,
			R.drawable.i_dropbox_24dp,
			R.drawable.i_full_bag_24dp,
			R.drawable.i_fulller_bag_24dp,
			R.drawable.i_handbag_24dp,
			R.drawable.i_inbox_24dp,
			R.drawable.i_mac_24dp,
			R.drawable.i_mobile_24dp,
			R.drawable.i_ninja_cat_24dp,
	};
	public static final int[] COLORS = new int[]{
			0x00000000,
			0xff000080, 0xff008000, 0xff008080, 0xff800000, 0xff800080, 0xff808000, 0xff808080, 0xff0000ff,
			0xff00ff00, 0xff00ffff, 0xffff0000, 0xffff00ff, 0xffffff00, 0xffffffff,
	};

	/**
	 * The order must match the Account(ProfiMailApp, Cursor) constructor, which reads positions 0
	 * to 14 one after another; adding or moving a name here means changing that constructor too.
	 */
	public static final String[] ACCOUNT_COLUMNS = new String[]{
			"_id",              // 0
			"name",             // 1
			"yourName",         // 2
			"email",            // 3
			"pollFrequency",    // 4
			"_enabled",         // 5
			"flags",            // 6
			"autoMailCheck",    // 7
			"manualMailCheck",  // 8
			"signature",        // 9
			"color",            // 10
			"notifySound",      // 11
			"bcc",              // 12
			"replyTo",          // 13
			"private_cert",     // 14
	};

	/**
	 * Column names of a "hosts" row; saveAccount writes one row for incoming and one for outgoing,
	 * with the password passed through AppUtils.encryptString.
	 */
	public static final String[] HOST_COLUMNS = new String[]{
			"accountId",        // 0
			"protocol",         // 1
			"host",             // 2
			"port",             // 3
			"username",         // 4
			"password",         // 5
			"checkCertificate", // 6
	};

	public boolean enabled = true;
	public String name;
	public String yourName;
	public String email;

	public int pollFrequency = 15;
	/**
	 * Default 3 sets both VISIBLE_BIT (1) and USE_DIFF_SMTP_CREDENTIALS_BIT (2) defined below.
	 */
	private int flags = 3;

	/**
	 * 2: isAutoCheckEnabled
	 * 3: isAutoCheckOnStart
	 * 4: isAutoCheckOnIdle
	 * 7-15: autoMailCheckMask - Папки, которые автоматически проверяются
	 * 16-31: autoMailCheckLimit - ограничение частоты проверки
	 */
	private int autoMailCheck = 94374936;
	/**
	 * 0: isManualCheckEnabled
	 * 4: isManualCheckOnIdle
	 * 7-15: manualMailCheckMask - маска проверяемых папок
	 * 16-31: manualMailCheckLimit - ограничить частоту проверки минутами
	 */
	private int manualMailCheck = 47189009;

	/**
	 * Zero means no signature, as isSignatureEnabled tests.
	 */
	public long signatureId;
	public int color;
	public String notifySound;
	public String bcc;
	public String replyTo;
	/**
	 * When non-null this custom bitmap wins over iconIndex in getIcon, bindAccount and
	 * putIconValue.
	 */
	public Bitmap icon;
	/**
	 * Guards loadIcon so the database is read once; saveAccount writes the icon column only when
	 * this is true.
	 */
	public boolean iconLoaded;
	public int iconIndex;
	/**
	 * Set by updateProtocolType: 2 for an incoming protocol starting with "imap", 1 for "pop3",
	 * else 0; isRoot and isSpecial2 test it.
	 */
	public byte protocolType;
	/**
	 * Computed by refreshDisabledFlag; the account menu offers the expand-all item only when it is
	 * true.
	 */
	public boolean hasDisabledFolders;
	// ProfiMailDB.accountInfo.privateCert.rowId
	public long privateCert;

	/**
	 * Final, so copyFrom copies values into these objects instead of swapping them; getFolder uses
	 * incoming and openConnection uses outgoing.
	 */
	public final ServerSettings incoming = new ServerSettings(), outgoing = new ServerSettings();

	static void queueSync(Account account) {
		account.queueSyncFolders();
	}

	public static class ServerSettings {
		public String protocol;
		public String host;
		public int port;
		public String username, password;
		public boolean checkCertificate;

		/**
		 * Returns early when copying onto itself; strings are shared by reference, not duplicated.
		 */
		void copyFrom(final ServerSettings ss) {
			if (ss == this) return;
			protocol = ss.protocol;
			host = ss.host;
			port = ss.port;
			username = ss.username;
			password = ss.password;
			checkCertificate = ss.checkCertificate;
		}

	}

	public Account(ProfiMailApp app) {
		super(app);
	}

	/**
	 * Reads the "icon" column of this account's row (limit "1"). The column holds either a numeric
	 * index or an image blob: when getInt throws, the value is decoded as a bitmap instead, and a
	 * decode failure leaves icon null. The account must already be saved (rowId non-zero).
	 */
	private void loadIcon() {
		if (!iconLoaded) {
			iconLoaded = true;
			if (rowId == 0) throw new RuntimeException("Can't load icon, account not saved");
			final SQLiteDatabase db = getDatabase();
			final Cursor c = db.query(getTableName(), new String[]{"icon"}, "_id=" + rowId, null, null, null, null, "1");
			if (c.moveToFirst()) {
				try {
					iconIndex = c.getInt(0);
					if (iconIndex >= ICON_RES_IDS.length) iconIndex = 0;
				} catch (Exception e) {
					// значение не число - значит сохранена картинка
					try {
						final ByteArrayInputStream bin = new ByteArrayInputStream(c.getBlob(0));
						icon = BitmapFactory.decodeStream(bin);
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
			}
			c.close();
		}
	}

	/**
	 * Unsaved accounts are skipped here; saveAccount writes the icon later because setIconIndex
	 * has set iconLoaded.
	 */
	private void updateIcon() {
		if (rowId == 0) return;
		ContentValues cv = new ContentValues(1);
		putIconValue(cv);
		update2(cv);
	}

	/**
	 * Without a bitmap, only iconIndex is stored; with one, PNG bytes are stored. The buffer is
	 * sized w*h*3 only as an initial capacity, and the PNG quality argument is ignored by Android.
	 * If compression throws, no "icon" entry is added, so the stored value stays as it was.
	 */
	private void putIconValue(final ContentValues cv) {
		if (icon == null) {
			cv.put("icon", iconIndex);
		} else {
			final int w = icon.getWidth(), h = icon.getHeight();
			final ByteArrayOutputStream bout = new ByteArrayOutputStream(w * h * 3);
			try {
				icon.compress(Bitmap.CompressFormat.PNG, 0, bout);
				bout.close();
				cv.put("icon", bout.toByteArray());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads columns in ACCOUNT_COLUMNS order; server settings, protocolType and the icon are not
	 * read here and keep their defaults until set elsewhere.
	 */
	public Account(ProfiMailApp app, Cursor c) {
		this(app);
		int col = 0;
		rowId = c.getLong(col++); // 0
		name = c.getString(col++); // 1
		yourName = c.getString(col++); // 2
		email = c.getString(col++); // 3
		pollFrequency = c.getInt(col++); // 4
		enabled = c.getInt(col++) != 0; // 5
		flags = c.getInt(col++); // 6
		autoMailCheck = c.getInt(col++); // 7
		manualMailCheck = c.getInt(col++); // 8
		signatureId = c.getLong(col++); // 9
		color = c.getInt(col++); // 10
		notifySound = c.getString(col++); // 11
		bcc = c.getString(col++); // 12
		replyTo = c.getString(col++); // 13
		privateCert = c.getLong(col++); // 14
	}

	@Override
	public String getPath() {
		// Depends only on incoming.host, so editing the host changes the path.
		return AppUtils.makeUniqueId(incoming.host);
	}

	@Override
	protected SQLiteDatabase getDatabase() {
		return app.getSettingsDatabase();
	}

	@Override
	protected String getTableName() {
		return "accounts";
	}

	/**
	 * Copies every saved setting and both server settings, but not rowId or hasDisabledFolders;
	 * the icon bitmap is shared, not duplicated.
	 */
	public void copyFrom(final Account a) {
		name = a.name;
		yourName = a.yourName;
		email = a.email;
		enabled = a.enabled;
		flags = a.flags;
		autoMailCheck = a.autoMailCheck;
		manualMailCheck = a.manualMailCheck;
		protocolType = a.protocolType;
		pollFrequency = a.pollFrequency;
		signatureId = a.signatureId;
		color = a.color;
		notifySound = a.notifySound;
		bcc = a.bcc;
		replyTo = a.replyTo;
		icon = a.icon;
		iconIndex = a.iconIndex;
		iconLoaded = a.iconLoaded;
		privateCert = a.privateCert;
		incoming.copyFrom(a.incoming);
		outgoing.copyFrom(a.outgoing);
	}

	public boolean isAutoCheckEnabled() {
		return (autoMailCheck & 4) != 0;
	}

	public boolean isAutoCheckOnIdle() {
		return (autoMailCheck & 16) != 0;
	}

	public boolean isAutoCheckOnStart() {
		return (autoMailCheck & 8) != 0;
	}

	/**
	 * Папки, которые автоматически проверяются
	 */
	public int getAutoCheckMask() {
		// Bits 7 to 15: for example autoMailCheck 0x380 (bits 7, 8, 9) gives (0x380 >> 7) & 0x1ff
		// = 7.
		return (autoMailCheck >> 7) & 0x1ff;
	}

	public int getAutoCheckLimit() {
		// Upper 16 bits: 0x000A0000 gives 10.
		return (autoMailCheck >> 16) & 0xffff;
	}

	public boolean isManualCheckEnabled() {
		return (manualMailCheck & 1) != 0;
	}

	public boolean isManualCheckOnIdle() {
		return (manualMailCheck & 16) != 0;
	}

	/**
	 * Маска проверяемых папок
	 */
	public int getManualCheckMask() {
		// Same layout as getAutoCheckMask; checkMail tests bit (1 << specialType) of this value.
		return (manualMailCheck >> 7) & 0x1ff;
	}

	public int getManualCheckLimit() {
		// Read as minutes: checkMail multiplies it by 60 to compare with seconds.
		return (manualMailCheck >> 16) & 0xffff;
	}

	private static final int VISIBLE_BIT = 1;
	private static final int USE_DIFF_SMTP_CREDENTIALS_BIT = 2;

	@Override
	public boolean isVisible() {
		return (flags & VISIBLE_BIT) != 0;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * hasMatch sets or clears VISIBLE_BIT only; other flag bits are kept.
	 */
	public void setVisible(final boolean hasMatch) {
		if (hasMatch) flags |= VISIBLE_BIT;
		else flags &= ~VISIBLE_BIT;
	}

	public boolean isFlagBit2Set() {
		return (flags & USE_DIFF_SMTP_CREDENTIALS_BIT) != 0;
	}

	public void setFlagBit2(final boolean set) {
		if (set) flags |= USE_DIFF_SMTP_CREDENTIALS_BIT;
		else flags &= ~USE_DIFF_SMTP_CREDENTIALS_BIT;
	}

	/**
	 * Инициализируем соединение с incoming
	 */
	@Override
	public MailStore getFolder() throws MailException {
		// A new store is created and configured on each call, with 30000 for both timeout
		// arguments. An IllegalArgumentException from either call is rethrown as MailException, so
		// callers handle one checked type.
		final ServerSettings ss = incoming;
		MailStore is;
		try {
			is = app.createReceiveProtocol(ss.protocol, 30000, 30000, ss.checkCertificate);
			is.configure(ss.host, ss.port, ss.username, ss.password);
		} catch (IllegalArgumentException e) {
			throw new MailException(e.getMessage());
		}
		return is;
	}

	/**
	 * Инициализируем соединение с outgoing
	 */
	public Connection openConnection() {
		// Unlike getFolder, no exception is converted here, so an IllegalArgumentException from
		// create or configure reaches the caller.
		final ServerSettings ss = outgoing;

		Connection c = app.createSendProtocol(ss.protocol, 30000, 30000, ss.checkCertificate);
		c.configure(ss.host, ss.port, ss.username, ss.password);
		return c;
	}

	public void setAutoCheckEnabled(final boolean enabled) {
		if (enabled) autoMailCheck |= 4;
		else autoMailCheck &= ~4;
	}

	public void setAutoCheckOnStart(final boolean enabled) {
		if (enabled) autoMailCheck |= 8;
		else autoMailCheck &= ~8;
	}

	public void setAutoCheckMask(final int checkedValues) {
		// Clears bits 7 to 15 and then ORs in the new value; checkedValues must fit in 9 bits, or
		// the extra bits land in the limit field. For example, mask 5 sets bits 7 and 9.
		autoMailCheck = (autoMailCheck & ~(0x1ff << 7)) | (checkedValues << 7);
	}

	public void setAutoCheckLimit(final int newChecking) {
		// Keeps the low 16 bits and puts the limit above them: a limit of 30 stores 30 << 16 =
		// 0x1E0000, and getAutoCheckLimit reads 30 back.
		autoMailCheck = (autoMailCheck & 0xffff) | (newChecking << 16);
	}

	public void setAutoCheckOnIdle(final boolean enabled) {
		if (enabled) autoMailCheck |= 16;
		else autoMailCheck &= ~16;
	}

	public void setManualCheckEnabled(final boolean enabled) {
		if (enabled) manualMailCheck |= 1;
		else manualMailCheck &= ~1;
	}

	public void setManualCheckOnIdle(final boolean enabled) {
		if (enabled) manualMailCheck |= 16;
		else manualMailCheck &= ~16;
	}

	public void setManualCheckMask(final int checkedValues) {
		manualMailCheck = (manualMailCheck & ~(0x1ff << 7)) | (checkedValues << 7);
	}

	public void setManualCheckLimit(final int manualMailCheckLimit) {
		// Same packing as setAutoCheckLimit, applied to manualMailCheck.
		this.manualMailCheck = (manualMailCheck & 0xffff) | (manualMailCheckLimit << 16);
	}

	@Override
	public synchronized Folder2 findChild(String fullName) {
		// "inbox" in any letter case resolves to the connected child instead of a search by name.
		if (fullName.equalsIgnoreCase("inbox")) return findConnectedChild();
		return super.findChild(fullName);
	}

	public int getIconResId() {
		// The first call may read the database through loadIcon.
		loadIcon();
		return ICON_RES_IDS[iconIndex];
	}

	@Override
	public Drawable getIcon() {
		// A custom bitmap takes priority; otherwise the built-in resource chosen by iconIndex is
		// used.
		final Bitmap bm = getIconBitmap();
		if (bm != null) return new BitmapDrawable(app.getResources(), bm);
		return ContextCompat.getDrawable(app, getIconResId());
	}

	@Override
	public String getName() {
		return name;
	}

	public Bitmap getIconBitmap() {
		loadIcon();
		return icon;
	}

	/**
	 * Choosing a built-in icon drops any custom bitmap and persists at once for a saved account;
	 * iconLoaded is set so loadIcon won't overwrite the choice.
	 */
	public void setIconIndex(final int index) {
		iconIndex = index;
		icon = null;
		iconLoaded = true;
		updateIcon();
	}

	public void emptyFolders() {
		synchronized (this) {
			// The EmptyFolderTask is queued while holding this account's lock.
			enqueue(new EmptyFolderTask(this));
		}
	}

	@Override
	protected Folder2 createChild(byte child2FolderType, MailStore folder) throws MailException {
		String name = app.getString(Folder2.FOLDER_NAME_RES[child2FolderType]);
		Folder2 f = findChild(name);
		boolean created;
		if (f != null) {
			created = false;
			f.specialType = child2FolderType;
		} else {
			f = new Folder2(this, this);
			if (isRoot() && folder != null) {
				final mail.Folder fld = folder.getRootFolder().getSubfolder(name);
				fld.create(3);
				fld.setSubscribed(true);
				final int st = fld.getType();
				f.hasSubFolders = (st & 2) != 0;
				f.noMessages = (st & 1) == 0;
				try {
					f.serverUid = ((ImapFolder) fld).getUidValidity();
				} catch (MailException e) {
				}
				f.setNameValue(name);
			} else {
				f.nonSynced = true;
			}
			f.specialType = child2FolderType;
			addChild(f);
			created = true;
		}
		f.saveToDb(rowId);
		if (created) app.postEvent(3, f);
		return f;
	}

	public boolean hasPrivateCert() {
		return privateCert != 0;
	}

	@Override
	public ArrayList getMessages(MailMessage message) {
		ArrayList addresses = null;
		for (int type = 0; type < 3; type++) {
			EmailAddress[] all;
			if (type == 0) all = message.toAddresses;
			else if (type == 1) all = message.ccAddresses;
			else all = message.bccAddresses;

			if (all != null) {
				for (EmailAddress a : all) {
					if (!a.address.equals(email)) {
						if (message.fromAddress == null || !message.fromAddress.address.equals(a.address)) {
							if (addresses == null) addresses = new ArrayList<>();
							addresses.add(a);
						}
					}
				}
			}
		}
		return addresses;
	}

	public boolean hasIdentities() {
		final SQLiteDatabase db = app.getSettingsDatabase();
		// A limit of "1" is enough, since only the presence of one identity row matters.
		final Cursor c = db.query("identities", DbUtils.ID_COLUMNS, "accountId=" + rowId, null, null, null, null, "1");
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Resets the flag, then stops at the first disabled folder returned by collectFolders(null).
	 */
	public void refreshDisabledFlag() {
		hasDisabledFolders = false;
		for (final Folder2 f : (Collection<Folder2>) collectFolders(null)) {
			if (!f.isEnabled()) {
				hasDisabledFolders = true;
				break;
			}
		}
	}

	public void updateProtocolType() {
		final String proto = incoming.protocol;
		// Matches by prefix, so "imaps" also gives 2 and "pop3s" gives 1.
		if (proto.startsWith("imap")) protocolType = 2;
		else if (proto.startsWith("pop3")) protocolType = 1;
		else protocolType = 0;
	}

	/**
	 * Ignored while the account is busy. The global noAutoCheck setting forces collapse, and an
	 * account with auto-check on start enabled is always expanded, whatever the argument: with
	 * bits 4 and 8 set, setExpanded(false) still expands. The enabled connected child follows the
	 * same state.
	 */
	@Override
	public void setExpanded(boolean cacheExpanded) {
		if (isBusy()) return;
		if (app.config.noAutoCheck) cacheExpanded = false;
		else if (isAutoCheckEnabled() && isAutoCheckOnStart()) cacheExpanded = true;
		super.setExpanded(cacheExpanded);
		final Folder2 fld = findConnectedChild();
		if (fld != null && fld.isEnabled()) fld.setExpanded(cacheExpanded);
	}

	/**
	 * Only adds the INBOX node in memory with specialType 1; the caller must call saveToDb, as
	 * ResetFoldersItem does.
	 */
	public Folder2 createInboxFolder() {
		final Folder2 f = new Folder2(this, this);
		f.setNameValue("INBOX");
		f.specialType = 1;
		addChild(f);
		return f;
	}

	@Override
	public boolean isRoot() {
		return protocolType == 2;
	}

	@Override
	public boolean isSpecial2() {
		return protocolType == 1;
	}

	@Override
	public Uri getUri() {
		// A null notifySound falls back to the superclass value; an empty string yields null;
		// anything else is parsed as a URI.
		Uri uri;
		if (notifySound != null) {
			if (notifySound.isEmpty()) uri = null;
			else uri = Uri.parse(notifySound);
		} else uri = super.getUri();
		return uri;
	}

	/**
	 * Writes the account row, then replaces its host rows. A new account gets its rowId from
	 * insert, and any folder rows already keyed to that id are removed. An existing account is
	 * updated, and its old host rows are deleted before the two new ones are inserted.
	 */
	public void saveAccount(int index) {
		final SQLiteDatabase db = getDatabase();

		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("yourName", yourName);
		cv.put("email", email);
		// The name is quoted with backticks because index is an SQL keyword.
		cv.put("`index`", index);
		cv.put("pollFrequency", pollFrequency);
		cv.put("_enabled", enabled);

		cv.put("color", color);
		cv.put("flags", flags);
		cv.put("autoMailCheck", autoMailCheck);
		cv.put("manualMailCheck", manualMailCheck);

		cv.put("signature", signatureId);
		cv.put("private_cert", privateCert);
		// Skipped when the icon was never loaded, so a stored custom image is not replaced by the
		// default index 0.
		if (iconLoaded) putIconValue(cv);

		cv.put("notifySound", notifySound);
		cv.put("bcc", bcc);
		cv.put("replyTo", replyTo);

		if (rowId == 0) {
			rowId = db.insert(getTableName(), null, cv);

			try {
				db.delete("folders", "accountId" + '=' + rowId, null);
			} catch (Exception ignored) {
			}
		} else {
			update2(cv);

			try {
				db.delete("hosts", "accountId" + '=' + rowId, null);
			} catch (Exception ignored) {
			}
		}
		// Pass 0 writes incoming and pass 1 writes outgoing; each pass reuses the cleared
		// ContentValues.
		for (int i = 0; i < 2; i++) {
			cv.clear();

			ServerSettings settings;
			if (i == 0) settings = incoming;
			else settings = outgoing;

			cv.put("accountId", rowId);
			cv.put("host", settings.host);
			cv.put("port", settings.port);
			cv.put("username", settings.username);
			cv.put("password", AppUtils.encryptString(settings.password));
			cv.put("protocol", settings.protocol);
			cv.put("checkCertificate", settings.checkCertificate);
			db.insert("hosts", null, cv);
		}
		app.notifyBackupChanged();
	}

	public void resetCache() {
		cancelTasks();
	}

	@Override
	public void delete2() {
		cancelTasks();

		AppUtils.logDebug("Deleting account " + name);
		final AccountFolder accountFolder = app.getOutbox();

		final SQLiteDatabase db = getWriteDatabase();
		final SQLiteDatabase readdb = getReadDatabase();

		try {
			db.beginTransaction();
			readdb.beginTransaction();

			accountFolder.dropMessagesOf(this);
			removeChildren();
			db.delete("hosts", "accountId" + '=' + rowId, null);
			db.delete("identities", "accountId" + '=' + rowId, null);

			super.delete2();

			db.setTransactionSuccessful();
			readdb.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			readdb.endTransaction();
		}
		app.scheduleMailCheck();
		app.notifyBackupChanged();
		// app.accounts is changed under the app's lock.
		synchronized (app) {
			app.accounts.remove(this);
		}
	}

	@Override
	public Account clone() {
		try {
			return (Account) super.clone();
		} catch (CloneNotSupportedException ignored) {
		}
		return null;
	}

	/**
	 * Adds a color strip (R.id.color) to the folder row and fills it from the account.
	 */
	public static class AccountViewHolder extends Folder.ViewHolder {
		private final View colorView;

		public AccountViewHolder(ViewGroup parent) {
			super(parent);

			colorView = parent.findViewById(R.id.color);
		}

		@Override
		public void bind(ListItem i) {
			bindAccount((AccountItem) i);
		}

		@Override
		protected void updateProgressBar(com.elnerel.PM.CoreObjects.BackgroundTask task) {
			if (!((AccountItem) item).isExpanded()) {
				final Account acc = ((AccountItem) item).getFolder();
				final Folder2 fld = acc.findConnectedChild();
				if (fld != null) {
					final com.elnerel.PM.CoreObjects.BackgroundTask ft = fld.getCurrent();
					if (ft instanceof SyncFolderTask || ft instanceof TimedTask) task = ft;
				}
			}
			super.updateProgressBar(task);
		}

		@Override
		public void setSubtitle2(CharSequence subtitle) {
			// With no subtitle and the account collapsed, the title of the connected child's
			// SyncFolderTask or ErrorToast is shown instead.
			if (subtitle == null && !((AccountItem) item).isExpanded()) {
				final AbstractFolder acc = ((AccountItem) item).getFolder();
				acc.app.loadAccounts();
				final Folder2 fld = acc.findConnectedChild();
				if (fld != null) {
					final com.elnerel.PM.CoreObjects.BackgroundTask ft = fld.getCurrent();
					if (ft instanceof SyncFolderTask || ft instanceof ErrorToast) subtitle = ft.getTitle();
				}
			}
			super.setSubtitle2(subtitle);
		}

		@Override
		public void bindState(TreeNode.CheckableTreeNode item) {
			bindAccount((AccountItem) item);
		}

		public void bindAccount(AccountItem i) {
			// bindItem runs first, so a custom bitmap replaces the icon it set; the color strip is
			// set on every bind.
			super.bindItem(i);

			// обновляем аватар аккаунта
			final Account acc = i.getFolder();
			final Bitmap bm = acc.getIconBitmap();
			if (bm != null) iconView.setImageDrawable(new BitmapDrawable(getContext2().getResources(), bm));

			colorView.setBackgroundColor(acc.color);
		}

	}

	/**
	 * Non-static, so each item belongs to its enclosing Account and getFolder returns that
	 * account.
	 */
	public class AccountItem extends Folder.FolderItem {
		public boolean selected;

		public AccountItem(FolderTreeFragment frag) {
			super(frag);
		}

		@Override
		public Account getFolder() {
			return Account.this;
		}

		@Override
		public ListItem.ViewHolder createViewHolder(ViewGroup list) {
			return new AccountViewHolder(list);
		}

		@Override
		protected com.elnerel.PM.CoreObjects.BackgroundTask getProgressInfo() {
			return Account.this.state;
		}

		@Override
		public ActionItemBar.ItemList getFragmentInfo(final Fragment f) {
			final AccountListFragment fr = (AccountListFragment) f;
			final ActionItemBar.ItemList list = new ActionItemBar.ItemList();

			final Account account = getFolder();
			// A running account offers Stop instead of Sync.
			if (Account.this.isBusy()) list.add(Account.this.new StopItem(fragment));
			else list.add(account.new SyncItem(fragment));

			list.add(new ComposeActivity.ComposeAction(account, fr.getActivity(), null, 0) {
				@Override
				protected void onAction() {
					AccountItem.this.notifyChanged();
					super.onAction();
				}
			});

			list.add(new ActionItemBar.RunnableItem(R.string.set_color, R.drawable.i_color_circle_black_24dp) {
				@Override
				public void run() {
					AccountItem.this.notifyChanged();
					fr.showColorDialog(account);
				}
			});

			list.add(new ActionItemBar.SubmenuItem(R.string.more, 2131165622) {
				@Override
				public ActionItemBar.ItemList getSubmenu() {
					// Rebuilt on each call, so the submenu reflects the current hasDisabledFolders
					// and protocol.
					ActionItemBar.ItemList lst = new ActionItemBar.ItemList();
					lst.add(AccountItem.this.new EditItem(fr));
					// Expand-all appears only when some folder is disabled, and its check state
					// mirrors selected.
					if (account.hasDisabledFolders) {
						final ActionItemBar.CheckableItem expandItem = new ActionItemBar.CheckableItem(R.string.expand_all, 0) {
							@Override
							protected void onCheckedChanged(boolean b) {
								AccountItem.this.selected = b;
								fr.toggleExpand(AccountItem.this);
							}
						};
						expandItem.checked = AccountItem.this.selected;
						lst.add(expandItem);
					}

					lst.add(new AccountDetailsAction(fr, AccountItem.this) {
						@Override
						public void run() {
							AccountItem.this.notifyChanged();
							super.run();
						}
					});

					// Clear-all, force-sync and reset items are offered only for IMAP accounts
					// (isRoot).
					if (account.isRoot()) {
						lst.add(new ActionItemBar.RunnableItem(R.string.clear_all_folders, 2131165622) {
							@Override
							public void run() {
								AccountItem.this.notifyChanged();
								account.emptyFolders();
							}
						});

						lst.add(new ActionItemBar.RunnableItem(R.string.force_folder_sync, R.drawable.i_exchange_arrows_black_24dp) {
							@Override
							public void run() {
								AccountItem.this.notifyChanged();
								Account.queueSync(account);
							}
						});

						if (Account.this.app.isDebugBuild()) {
							lst.add(new ResetFoldersItem());
						}
					}
					return lst;
				}
			});

			list.add(new DeleteAccountItem(fr));

			return list;
		}

		@Override
		public int getIconResId() {
			// Returns 0 when a custom bitmap exists, leaving the image to bindAccount.
			if (Account.this.getIconBitmap() == null) return getFolder().getIconResId();
			return 0;
		}

		@Override
		public CharSequence getTitle() {
			return getFolder().name;
		}

		@Override
		public int getViewType() {
			return R.layout.account_item;
		}

		@Override
		public Object getValue() {
			return getFolder();
		}

		@Override
		public byte getTypeCode() {
			return 0;
		}

		@Override
		public boolean isSelectable() {
			// Delegates to hasPendingChildren with the expand-all selection.
			return getFolder().hasPendingChildren(selected);
		}

		/** Opens the account's editor. */
		public class EditItem extends ActionItemBar.RunnableItem {
			private final AccountListFragment fragment;

			EditItem(AccountListFragment fragment) {
				super(R.string.edit, R.drawable.cmd_edit);
				this.fragment = fragment;
			}

			@Override
			public void run() {
				AccountItem.this.notifyChanged();
				fragment.editAccount(Account.this);
			}
		}

		private class DeleteAccountItem extends Dialogs {
			DeleteAccountItem(AccountListFragment fragment) {
				super(fragment, R.string.delete_account, R.drawable.i_trash_can_black_24dp);
			}

			/**
			 * Cancels the account's tasks, then shows an indeterminate dialog that can't be
			 * dismissed by an outside touch. Its onCreate starts delete2 off the UI thread, and
			 * onPostExecute closes the dialog and removes the list entry.
			 */
			private void showDeleteProgress() {
				AccountItem.this.notifyChanged();
				Account.this.cancelTasks();
				final ProgressDialog dlg = new ProgressDialog(((AccountListFragment) fragment).getActivity(), 2131887356) {
					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);

						new BackgroundTask("Deleting account") {
							@Override
							protected void doInBackground2() {
								AccountItem.this.getFolder().delete2();
							}

							@Override
							protected void onPostExecute() {
								dismiss();
								((AccountListFragment) DeleteAccountItem.this.fragment).removeEntry(AccountItem.this);
							}
						}.execute2();
					}
				};
				dlg.setMessage(((AccountListFragment) fragment).getString(R.string.waiting_confirmation_from_server));
				dlg.setIndeterminate(true);
				dlg.setCanceledOnTouchOutside(false);
				dlg.show();
			}

			@Override
			public void run() {
				final Account account = AccountItem.this.getFolder();
				// showDeleteProgress runs only after the user confirms the dialog, which names the
				// account.
				showOkCancelDialog(((AccountListFragment) fragment).getParentFragmentManager(), this::showDeleteProgress, ((AccountListFragment) fragment).getString(R.string.are_you_sure_to_delete_, account.name));
			}
		}

		private class ResetFoldersItem extends ActionItemBar.RunnableItem {
			ResetFoldersItem() {
				super("Reset folders", R.drawable.i_folders_black_24dp);
			}

			@Override
			public void run() {
				final Account account = AccountItem.this.getFolder();
				account.cancelTasks();
				AccountItem.this.fragment.collapseFolder(AccountItem.this);
				account.removeChildren();
				account.createInboxFolder().saveToDb(account.rowId);
				AccountItem.this.fragment.expandFolder(AccountItem.this);
				AccountItem.this.fragment.notifyDataChanged();
			}
		}
	}

	/**
	 * Выполняет цепочку задач. Основной задачей является задача на указанной папке folder
	 */
	private static class FolderChain extends SyncFolderTask {
		private final Iterator remaining;

		FolderChain(Folder2 fld, Iterator rm) {
			super(fld, false);
			remaining = rm;
			fld.add(this);
			fld.account.enqueue(this);
		}

		@Override
		protected void onFolderSynced(mail.Folder folder) {
			super.onFolderSynced(folder);
			// The superclass handling runs before handleFolder for each synced folder.
			handleFolder(folder);
		}

		@Override
		protected void onFinished() {
			super.onFinished();
			// Continues the chain even after this link finishes; iteration ends when the iterator
			// is exhausted.
			startNext(remaining);
		}

		static void startNext(Iterator items) {
			while (items.hasNext()) {
				final Folder2 f = (Folder2) items.next();
				// Expandable or message-less folders are skipped; the first remaining folder gets
				// a new link and the loop returns.
				if (f.isExpandable() || f.noMessages) continue;
				new FolderChain(f, items);
				return;
			}
		}
	}

	/**
	 * An empty collection starts nothing; its elements must be Folder2, as startNext casts them.
	 */
	public static void startChain(Collection folders) {
		FolderChain.startNext(folders.iterator());
	}

	private void queueSyncFolders() {
		// When offline, only pendingSync is set and no chain is started.
		if (!app.isNetworkConnected()) {
			setPendingSync(true);
			return;
		}
		// The callback returns 1 for enabled folders that are expandable, unsynced or
		// message-less, and folder.disabled otherwise, so an enabled ordinary folder yields 0.
		startChain(collectFolders(folder ->
				folder.disabled == 0
						&& (folder.isExpandable()
						|| folder.isNonSynced() || folder.noMessages
				)
						? 1
						: folder.disabled));
	}

	private boolean pendingSync;

	/** Marks a folder sync that waits for the network. */
	public void setPendingSync(boolean pending) {
		pendingSync = pending;
	}

	public boolean isSignatureEnabled() {
		return signatureId != 0;
	}

	/**
	 * refreshDisabledFlag and updateProtocolType run before invalidate, so a redraw sees the
	 * current values.
	 */
	public void reload() {
		refreshDisabledFlag();
		updateProtocolType();
		invalidate();
	}

	public void checkMail(boolean manualResume) {
		final Collection f;
		// Non-IMAP accounts, or those without manual check on idle, check only the connected
		// child.
		if (!isRoot() || !isManualCheckOnIdle()) f = Collections.singletonList(findConnectedChild());
		else {
			final int actionsMask = getManualCheckMask();
			// Minutes to seconds: a limit of 5 gives a gap of 300.
			final int diff = getManualCheckLimit() * 60;
			final int time = AppUtils.currentTimeSeconds();
			f = collectFolders(folder -> {
				if (folder.disabled == 0) {
					if (folder.isExpandable() || folder.isNonSynced() || folder.noMessages) return 1;
					if (!folder.isInbox()) {
						// A non-inbox folder needs its specialType bit in the mask: type 3 tests
						// bit 8, which mask 0b1010 has set.
						if ((actionsMask & (1 << folder.specialType)) == 0) return 1;
						// Unless manualResume is set, a folder synced recently is skipped: with
						// diff 300, one synced 120 s ago returns 1, and one synced 400 s ago
						// continues. A last-sync time of 0 never counts as recent.
						if (diff > 0 && !manualResume) {
							final int t = folder.getLastSyncTime();
							if (t != 0 && (time - t) < diff)
								return 1;
						}
					}
				}
				// Enabled folders that pass every test reach this line with disabled 0, and
				// disabled folders return their own value; the inbox skips the mask and time
				// tests.
				return folder.disabled;
			});
		}
		startChain(f);
	}
}
