/*
 * Restores app settings from a zip archive read through the content resolver, on a background task
 * with a progress dialog. onCreate resolves the target paths and locks the app. runTask then walks
 * the zip entries in order: it copies database, attachment, config and rules entries onto disk,
 * and parses Accounts.xml and Signatures.xml straight into the settings database. Account parsing
 * builds a folder tree in memory for each account and marks its special folders before it replaces
 * the stored rows. onSuccess reloads the settings, unlocks the app and restarts the activity.
 */
package com.elnerel.PM.Fragment;

import app.base.BaseApplication;
import app.base.LimitedInputStream;
import app.base.Utils;
import app.util.AppUtils;
import app.util.XmlTree;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.AbstractFolder;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.RuleList;
import com.elnerel.PM.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParserException;

public final class ImportSettingsFragment extends SettingsTransferFragment {
	/**
	 * Source archive, read back from the fragment arguments in onCreate.
	 */
	private Uri importUri;
	private File settingsDbFile;
	private File secondaryDbFile;
	private String attachmentsDir;
	private String inlineAttachmentsDir;
	/**
	 * Set by prepareImport so that it runs at most once per import.
	 */
	private boolean prepared;
	/**
	 * Archive length in bytes, or -1 when the URI is not a file; in that case runTask never
	 * updates the progress bar.
	 */
	private int importSize = -1;

	@Override
	protected int getTitleResId() {
		return R.string.import_settings;
	}

	/**
	 * Opens the settings database before the first database or attachment entry is extracted;
	 * callers check prepared first.
	 */
	private void prepareImport() {
		app.getSettingsDatabase();
		prepared = true;
	}

	/**
	 * Parses Accounts.xml and builds every account and folder tree before the database is touched.
	 * A parse error, such as a non-numeric port, therefore leaves the stored accounts as they
	 * were.
	 */
	private void importAccounts(InputStream in) throws IOException, XmlPullParserException {
		final XmlTree xml = new XmlTree(in);
		final ArrayList<Account> accounts = new ArrayList<>();

		for (final XmlTree.XmlNode an : xml.findAll("Accounts/Account")) {
			final Account account = new Account(app);
			// Colors cycle by position: with a five-entry palette the account at index 5 gets
			// COLORS[5 % 5], the first color again.
			account.color = Account.COLORS[accounts.size() % Account.COLORS.length];
			accounts.add(account);

			account.outgoing.protocol = "";

			boolean imap = false;
			int sslIn = 0;

			String imapSentFolder = null;
			String imapDraftFolder = null;
			String imapTrashFolder = null;
			String imapFolderDelimiter = null;

			for (final XmlTree.XmlNode.XmlAttribute a : an.attributes) {
				final String attrName = a.name;
				final String attrValue = a.value;
				switch (attrName) {
					case "name":
						account.name = attrValue;
						break;
					case "display_name":
						account.yourName = attrValue;
						break;
					case "email":
						account.email = attrValue;
						break;
					case "username":
						account.incoming.username = attrValue;
						break;
					case "password":
						account.incoming.password = decodePassword(attrValue);
						break;
					case "mail_server":
						account.incoming.host = attrValue;
						break;
					case "port_in":
						account.incoming.port = Integer.parseInt(attrValue);
						break;
					case "ssl_in":
						sslIn = Integer.parseInt(attrValue);
						account.incoming.protocol += sslIn == 0 ? "" : sslIn == 1 ? "" : "";
						break;
					case "flags":
						// Bit 4 of flags chooses IMAP, otherwise POP3; flags "5" has that bit set
						// and gives imap.
						imap = (Integer.parseInt(attrValue) & 4) != 0;
						account.incoming.protocol = imap ? "imap" : "pop3";
						break;
					case "smtp_username":
						account.outgoing.username = attrValue;
						break;
					case "smtp_password":
						account.outgoing.password = decodePassword(attrValue);
						break;
					case "smtp_server":
						account.outgoing.host = attrValue;
						break;
					case "port_out":
						account.outgoing.port = Integer.parseInt(attrValue);
						break;
					case "ssl_out":
						account.outgoing.protocol += attrValue.equals("0") ? "" : attrValue.equals("1") ? "" : "";
						break;
					case "imap_sent":
						imapSentFolder = attrValue;
						break;
					case "imap_draft":
						imapDraftFolder = attrValue;
						break;
					case "imap_trash":
						imapTrashFolder = attrValue;
						break;
					case "folder_delimiter":
						imapFolderDelimiter = attrValue;
						break;
				}
			}

			// Blank SMTP credentials fall back to the incoming ones.
			if (TextUtils.isEmpty(account.outgoing.username)) account.outgoing.username = account.incoming.username;
			if (TextUtils.isEmpty(account.outgoing.password)) account.outgoing.password = account.incoming.password;
			// A missing port defaults by protocol and ssl_in. IMAP with ssl_in 1 gets 993 and
			// other IMAP gets 143. POP3 gets 995 or 110 the same way.
			if (account.incoming.port == 0) {
				account.incoming.port = imap ?
						(sslIn == 1 ? 993 : 143) :
						(sslIn == 1 ? 995 : 110);
			}
			if (account.outgoing.port == 0) account.outgoing.port = 25;

			// Folders are read first so that the special-type lookups below can find them by path.
			importFolders(an, account, account);

			// special folder types: 1 inbox, 2 draft, 3 sent, 4 trash
			setFolderType(account, "INBOX", imapFolderDelimiter, (byte) 1);
			setFolderType(account, imapDraftFolder, imapFolderDelimiter, (byte) 2);
			setFolderType(account, imapSentFolder, imapFolderDelimiter, (byte) 3);
			setFolderType(account, imapTrashFolder, imapFolderDelimiter, (byte) 4);
		}

		// Nothing is deleted when the file held no Account nodes.
		if (!accounts.isEmpty()) {
			app.setLocked(true);
			app.getSettingsDatabase();
			final SQLiteDatabase db = app.getSettingsDatabase();
			try {
				// Old rows are cleared outside the transaction, and each delete ignores its own
				// SQL error, so a failure on one table does not stop the others.
				db.delete("accounts", null, null);
			} catch (SQLException ignored) {
			}
			try {
				db.delete("hosts", null, null);
			} catch (SQLException ignored) {
			}
			try {
				db.delete("folders", null, null);
			} catch (SQLException ignored) {
			}
			// New accounts are inserted in one transaction, using their list index as the sort
			// order; an exception rolls the inserts back.
			db.beginTransaction();
			try {
				for (int i = 0; i < accounts.size(); ++i) {
					final Account a = accounts.get(i);
					saveAccount(a, i, db);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			app.setLocked(false);
		}
	}

	/**
	 * Replaces all signatures from Signatures.xml. The delete and the inserts share one
	 * transaction, so a failure before setTransactionSuccessful keeps the old signatures. Errors
	 * are logged or ignored and never rethrown.
	 */
	private void importSignatures(InputStream in) {
		try {
			final XmlTree xml = new XmlTree(in);
			final SQLiteDatabase db = app.getSettingsDatabase();
			try {
				db.beginTransaction();
				try {
					db.delete("signatures", null, null);
					final ContentValues values = new ContentValues();
					for (final XmlTree.XmlNode sn : xml.findAll("Signatures/Signature")) {
						final String name = sn.getAttribute("name");
						// Signature nodes without a name attribute are skipped; values is cleared
						// and reused for each row.
						if (name != null) {
							values.clear();
							values.put("name", name);
							values.put("text", sn.value);
							db.insert("signatures", null, values);
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} catch (SQLException ignored) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the current zip entry to f, creating parent directories first and passing the entry's
	 * declared size to the copy.
	 */
	private static void extractEntry(InputStream in, ZipEntry ze, File f) throws IOException {
		//noinspection ResultOfMethodCallIgnored
		f.getParentFile().mkdirs();
		final OutputStream out = new FileOutputStream(f);
		AppUtils.copyStreamCancellable(in, out, null, ze.getSize(), null);
		out.close();
		AppUtils.logDebug("Imported file: " + f.getName());
	}

	/**
	 * Recursively builds the folder children of node from the Folder elements under accountNode.
	 * Flag bit 2 hides a folder together with its whole subtree. Bit 8 sets noMessages, and a
	 * clear 0x20 bit sets hasSubFolders, so flags 10 hides the folder and sets both noMessages and
	 * hasSubFolders. Subfolders are filled before the parent is attached, and a later sibling with
	 * the same name replaces the earlier one.
	 */
	private static void importFolders(XmlTree.XmlNode accountNode, Account account, Folder node) {
		for (final XmlTree.XmlNode fn : accountNode.findAllByPath("Folder")) {
			final Folder2 folder = new Folder2(account, node);

			boolean hide = false;
			for (final XmlTree.XmlNode.XmlAttribute a : fn.attributes) {
				final String attrName = a.name;
				final String attrValue = a.value;
				if ("name".equals(attrName)) {
					folder.setNameValue(attrValue);
				} else if ("flags".equals(attrName)) {
					final int fl = Integer.parseInt(attrValue);
					if ((fl & 2) != 0) hide = true;
					if ((fl & 8) != 0) folder.noMessages = true;
					if ((fl & 0x20) == 0) folder.hasSubFolders = true;
				}
			}

			importFolders(fn, account, folder);

			if (!hide) {
				node.ensureChildren();
				final Folder2 existingFolder = node.findChild(folder.getName());
				if (existingFolder != null)
					node.children.remove(existingFolder);
				node.children.add(folder);
			}
		}
	}

	/**
	 * The account row is saved first, and its rowId is then used as the account id for every
	 * folder.
	 */
	private static void saveAccount(Account a, int sortIndex, SQLiteDatabase db) {
		a.saveAccount(sortIndex);
		saveFolders(a, db, a.rowId);
	}

	/**
	 * Depth-first: each folder is saved before its subfolders. A folder keeps the type set by
	 * setFolderType, and resolveSpecialType runs only when that type is still 0.
	 */
	private static void saveFolders(Folder f, SQLiteDatabase db, long accountId) {
		if (f.children != null)
			for (final Folder2 fo : (java.util.List<Folder2>) f.children) {
				if (fo.specialType == 0)
					fo.resolveSpecialType();
				fo.saveToDb(accountId);
				saveFolders(fo, db, accountId);
			}

	}

	/**
	 * Walks the "/"-separated path from the account root with findChild. A null name or any
	 * missing segment leaves every folder unchanged. For example, "Work/Sent" finds child Work,
	 * then its child Sent.
	 */
	private static void setFolderType(AbstractFolder account, String name, @SuppressWarnings("UnusedParameters") String delimiter, byte type) {
		if (name != null) {
			Folder node = account;
			for (String part : name.split("/"))
				node = node == null ? null : node.findChild(part);
			final Folder2 folder = (Folder2) node;
			if (folder != null)
				folder.specialType = type;
		}
	}

	// XOR-decodes a stored password with a 9-character key
	private static String decodePassword(String encoded) {
		// Each Base64-decoded byte is XORed with a key character, with the key index kk cycling
		// from 0 through 8.
		final byte[] b = Base64.decode(encoded, Base64.DEFAULT);
		final StringBuilder sb = new StringBuilder();
		final String k = "";
		for (int i = 0, kk = 0; i < b.length; i++) {
			sb.append((char) (b[i] ^ k.charAt(kk)));
			if (++kk == 9)
				kk = 0;
		}
		return sb.toString();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only file: URIs get a determinate bar sized to the file length; the empty number format
		// shows no byte counts.
		final ProgressDialog d = (ProgressDialog) super.onCreateDialog(savedInstanceState);
		if ("file".equals(importUri.getScheme())) {
			importSize = (int) new File(importUri.getPath()).length();
			d.setIndeterminate(false);
			d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			d.setProgressNumberFormat("");
			d.setMax(importSize);
		}
		return d;
	}

	/**
	 * Reloads settings from the imported config but keeps the device's earlier dataOnSdCard value,
	 * writing it back when the import changed it. Offline mode is then applied from the new config
	 * and cached data is reset. The activity restarts after one second if it is still attached.
	 */
	@Override
	protected void onSuccess() {
		AppUtils.logDebug("Import finished");
		synchronized (app) {

			app.setLocked(true);
			boolean dataOnSdCard = app.config.dataOnSdCard;
			app.initSettings();
			if (app.config.dataOnSdCard != dataOnSdCard) {
				app.getSettingsPrefs().edit()
						.putBoolean("dataOnSdCard", app.config.dataOnSdCard = dataOnSdCard)
						.apply();
			}
			app.setOffline(app.config.offline);
			app.setLocked(false);
			app.notifyBackupChanged();
			app.resetCachedData();
			final Activity a = getActivity();

			if (a != null) {
				BaseApplication.mainHandler.postDelayed(() -> AppUtils.restartActivity(a), 1000);
			}
		}
		app.showToastResource(R.string.settings_import_finished);
	}

	public ImportSettingsFragment(Uri importUri) {
		Bundle b = new Bundle();
		// onCreate reads it back, also when Android recreates the fragment with no arguments.
		b.putParcelable("importUri", importUri);
		setArguments(b);
	}

	/**
	 * Public no-argument constructor required for fragment recreation.
	 */
	public ImportSettingsFragment() {
	}

	/**
	 * Runs the import in the background and reports failures through errorMessage rather than
	 * throwing them.
	 */
	@Override
	protected void runTask() {
		Utils.sleepQuietly(2000);
		try {
			// The app lock is held for the entire scan of the archive.
			synchronized (app) {
				final InputStream inputStream = app.getContentResolver().openInputStream(importUri);
				final ZipInputStream zip = new ZipInputStream(new BufferedInputStream(inputStream));
				final ProgressDialog d = (ProgressDialog) getDialog();
				final String settingsDbName = settingsDbFile.getName();
				final String secondaryDbName = secondaryDbFile.getName();
				boolean imported = false;
				int receivedBytes;
				for (; ; ) {
					// Progress estimate: the bytes already consumed from the raw stream plus half
					// the next entry's compressed size. With importSize 10000, 6000 bytes still
					// available and a 2000-byte entry, the bar shows 4000 + 1000 = 5000; the value
					// is unused when importSize is -1.
					receivedBytes = importSize - inputStream.available();
					final ZipEntry ze = zip.getNextEntry();
					if (ze == null)
						break;
					if (importSize != -1)
						d.setProgress(receivedBytes + (int) (ze.getCompressedSize() / 2));
					final String name = ze.getName();
					// Entries are routed by exact name or folder prefix; only the settings
					// database or Accounts.xml counts as a successful import.
					if (settingsDbName.equals(name)) {
						if (!prepared)
							prepareImport();
						extractEntry(zip, ze, settingsDbFile);
						imported = true;
					} else if (secondaryDbName.equals(name)) {
						if (!prepared)
							prepareImport();
						extractEntry(zip, ze, secondaryDbFile);
					} else if (name.startsWith("Attachments/")) {
						if (!prepared)
							prepareImport();
						// Attachments are flattened to their last path segment, so
						// Attachments/a/b.png is written as b.png in attachmentsDir.
						extractEntry(zip, ze, new File(attachmentsDir, Utils.getLastPathSegment(name)));
					} else if (name.startsWith("InlineAttachments/")) {
						if (!prepared)
							prepareImport();
						extractEntry(zip, ze, new File(inlineAttachmentsDir, Utils.getLastPathSegment(name)));
					} else if ("Config.json".equals(name)) {
						extractEntry(zip, ze, app.getConfigFile());
					} else if ("Rules.json".equals(name)) {
						extractEntry(zip, ze, RuleList.getRulesFile(app));
					} else if ("Accounts.xml".equals(name)) {
						try {
							// The stream is bounded by the entry's size so the parser stops at the
							// end of the entry. A failure here is logged, and the loop moves on to
							// the next entry.
							importAccounts(new LimitedInputStream(zip, (int) ze.getSize()));
							imported = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if ("Signatures.xml".equals(name)) {
						importSignatures(new LimitedInputStream(zip, (int) ze.getSize()));
					} else {
						AppUtils.logDebug("Unknown file in imported settings: " + name);
					}
				}
				try {
					zip.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!imported)
					errorMessage = "Nothing was imported";
			}

		} catch (IOException e) {
			// An I/O error at any step ends the scan with a message, and files written before it
			// stay in place.
			errorMessage = "Import failed: " + e.getMessage();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		importUri = getArguments().getParcelable("importUri");
		settingsDbFile = app.getDatabasePath("MailSettings.db");
		secondaryDbFile = app.getDatabaseFile();
		attachmentsDir = app.getAttachmentsDir(false);
		inlineAttachmentsDir = app.getAttachmentsDir(true);
		app.setLocked(true);
	}
}
