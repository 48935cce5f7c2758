/*
 * Runs a consistency pass over the database returned by getSettingsDatabase (accounts, hosts,
 * identities, signatures, folders, private certificates) and the one returned by getDatabase
 * (folder data, messages, the search index, attachments, widgets), plus the in-memory rules and
 * the attachment files on disk. Rows whose references no longer resolve are deleted or reset, and
 * each problem is logged and counted through the listener. runChecks wraps the pass in one
 * transaction per database, and checkAll runs the stages in a fixed order because later stages
 * read maps filled by earlier ones: accounts, then folders, then messageFlags. After both
 * transactions end, the full-text index is optimized and onFinished reports whether any error was
 * counted.
 */
package app.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.AccountFolder;
import com.elnerel.PM.CoreObjects.Attachment;
import com.elnerel.PM.CoreObjects.DbObject;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.Rule;
import com.elnerel.PM.DbUtils;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.Widget.WidgetProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DbChecker {
    /**
     * Callbacks for the pass: onProgress gets the stage name, onErrorCount gets the running total
     * after each reported error, and onFinished gets whether that total ended above zero.
     */
    public interface CheckListener {
        void onProgress(String action);

        void onErrorCount(int count);

        void onFinished(boolean withErrors);
    }

    private final ProfiMailApp app;
    private final CheckListener listener;
    /**
     * Account row id to Account, filled completely before any stage runs; hosts, identities,
     * folders, rules, certificates and Outbox messages are all checked against it.
     */
    private final Map accounts = new HashMap();
    /**
     * Folder row id to the folder object, holding only folders that survived checkFolders;
     * messages and folder data are matched against it.
     */
    private final Map folders = new HashMap();
    /**
     * Message id to its flags word, holding only messages kept by checkMessages; the search index
     * and attachments are checked against it, so checkMessages must run before checkAttachments.
     */
    private final Map messageFlags = new HashMap();
    private int errorCount;
    /**
     * Row id of the first folder found for account id -1; it stays 0 when there is none.
     */
    private long virtualFolderId;
    /**
     * Read between stages and inside row loops so that a cancelled pass skips the remaining work.
     */
    private boolean cancelled;

    public DbChecker(ProfiMailApp app, CheckListener listener) {
        this.app = app;
        this.listener = listener;
    }

    /**
     * The stage order is required: hosts, identities, folders and rules need accounts; messages
     * need folders; attachments need messageFlags.
     */
    private void checkAll(SQLiteDatabase db, SQLiteDatabase dds) {
        listener.onProgress("Getting accounts");
        // Loaded without a cancel check, because every later stage depends on this map being
        // complete.
        Cursor c = dds.query("accounts", Account.ACCOUNT_COLUMNS, null, null, null, null, null);
        while (c.moveToNext()) {
            final DbObject account = new Account(app, c);
            accounts.put(account.rowId, account);
        }
        c.close();

        if (!cancelled) {
            listener.onProgress("Checking hosts");
            checkHosts(dds);
        }

        if (!cancelled) {
            listener.onProgress("Checking identities");
            checkIdentities(dds);
        }

        if (!cancelled) {
            listener.onProgress("Checking signatures");
            checkSignatures(dds);
        }

        if (!cancelled) {
            listener.onProgress("Checking folders");
            checkFolders(dds, db);
        }

        if (!cancelled) {
            listener.onProgress("Checking messages");
            checkMessages(db);
        }

        if (!cancelled) {
            listener.onProgress("Checking attachments");
            checkAttachments(db);
        }

        if (!cancelled) {
            listener.onProgress("Checking widgets");
            checkWidgets(db);
        }

        if (!cancelled) {
            listener.onProgress("Checking rules");
            checkRules();
        }

        if (!cancelled) {
            listener.onProgress("Checking certificates");
            checkCertificates(dds);
        }

    }

    /**
     * Lists the files in both attachment directories, walks every attachment row, and removes from
     * those lists each file that a row with storage 1 claims. Rows with a contentId are looked up
     * among the files from listAttachmentFiles(true), others among those from
     * listAttachmentFiles(false). Whatever stays listed at the end is deleted as orphaned.
     */
    private void checkAttachments(SQLiteDatabase db) {
        final Set files = listAttachmentFiles(false);
        final Set extFiles = listAttachmentFiles(true);

        final Cursor c = db.query("attachments", new String[]{"_id", "msgId", "fileName", "contentId", "storage"}, null, null, null, null, null);
        try {
            while (c.moveToNext() && !cancelled) {
                long id = c.getLong(0);
                long msgId = c.getLong(1);
                String fileName = c.getString(2);
                boolean hasCid = c.getString(3) != null;
                byte storage = (byte) c.getInt(4);
                // Path matching compares File.toString of this built path with the strings from
                // listAttachmentFiles, so both must produce the same form for a file to be found.
                File f = Attachment.getFile(app, id, fileName, hasCid);
                String fileStr = f.toString();

                // A null here means the message never existed or was deleted earlier in this same
                // pass by checkMessages.
                final Integer msgFlags = (Integer) messageFlags.get(msgId);
                if (msgFlags == null) {
                    reportError("Attachment message doesn't exist", "Attachment %d: message id %d doesn't exist", id, msgId);
                    deleteRow(db, "attachments", id);
                } else {
                    boolean exists;
                    if (hasCid) {
                        exists = extFiles.contains(fileStr);
                    } else {
                        exists = files.contains(fileStr);
                    }

                    // storage 1: file kept externally; anything else: kept in the database only
                    if (storage != 1) {
                        if (exists) {
                            // The file is only reported and stays in its set, so deleteOrphanFiles
                            // deletes it after the loop.
                            reportError("Attachment redundand external file", "Attachment %d: has redundant external file (%s)", id, fileStr);
                        }
                    } else if (exists) {
                        if (hasCid) {
                            extFiles.remove(fileStr);
                        } else {
                            files.remove(fileStr);
                        }
                    } else {
                        reportError("Attachment external file not found", "Attachment %d: external file not found (%s)", id, fileStr);
                        // Resetting storage to 0 makes the row count as held in the database only
                        // from now on.
                        ContentValues cv = new ContentValues();
                        cv.put("storage", (byte) 0);
                        db.update("attachments", cv, "_id=" + id, null);
                    }
                    // The message must carry bit 4096 for a content-id attachment and 256
                    // otherwise; for example flags 0x100 with hasCid gives 4096 & 256 = 0, which
                    // is reported but not repaired.
                    int msgFlg = hasCid ? 4096 : 256;
                    if ((msgFlg & msgFlags) == 0) {
                        reportError("Attachment flags not set in message", "Attachment %d: flags in message %d not set", id, msgId);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while walking rows empties the whole attachments table; the method still
            // goes on to the orphan step, so files not yet matched are deleted as well.
            clearTable(db, "attachments");
        } finally {
            c.close();
        }
        // Stops before deleting when the walk was cut short, because files not yet matched may
        // still belong to rows that were never visited.
        if (cancelled) return;
        deleteOrphanFiles(files);
        deleteOrphanFiles(extFiles);
    }

    /**
     * Collects private certificate ids and resets to 0 the private_cert of each account that
     * points at an id not in the table; 0 is left alone as no certificate.
     */
    private void checkCertificates(SQLiteDatabase db) {
        final Cursor c = db.query("certs_private", new String[]{"_id"}, null, null, null, null, null);
        final Set ids = new HashSet();
        try {
            while (c.moveToNext()) {
                final long id = c.getLong(0);
                ids.add(id);
            }
        } finally {
            c.close();
        }

        for (Object a : accounts.values()) {
            Account acc = (Account) a;
            long certId = acc.privateCert;
            // certId is boxed to Long here, the same type the cursor ids were stored as, so
            // contains compares by value.
            if (certId != 0 && !ids.contains(certId)) {
                reportError("Account invalid cert", "Account has invalid certificate %d", certId);
                acc.setInt("private_cert", 0);
            }
        }
    }

    /**
     * Counts the whole batch as one error, whatever its size, then logs and deletes each file by
     * path.
     */
    private void deleteOrphanFiles(Collection files) {
        int numFiles = files.size();
        if (numFiles > 0) {
            reportError("Orphaned attachments", "Orphaned attachments: %d", numFiles);
            for (Object fi : files) {
                String f = (String) fi;
                AppUtils.logError(String.format("Deleting file: %s", f));
                new File(f).delete();
            }
        }
    }

    /**
     * Walks folder rows in cursor order, keeping each valid one in the folders map and deleting
     * the rest, then deletes folderData rows from the other database whose id is not a kept
     * folder, which includes data of folders just deleted.
     */
    private void checkFolders(SQLiteDatabase dds, SQLiteDatabase mds) {
        final Set seenVirtualAccounts = new HashSet();
        final String[] cols = Folder2.FOLDER_COLUMNS;
        final Cursor c = dds.query("folders", cols, null, null, null, null, null);
        final int rowIdIdx = AppUtils.indexOfElement(cols, "_id");
        while (c.moveToNext() && !cancelled) {
            // The account id is taken from the last column of FOLDER_COLUMNS and the parent id
            // from column 0, so both reads depend on that array's order.
            final long accId = c.getLong(Folder2.FOLDER_COLUMNS.length - 1);
            final Account acc = (Account) accounts.get(accId);
            boolean delete = false;
            Folder2 parent = null;

            if (acc == null) {
                // -1 is the virtual account type
                if ((int) accId != -1) {
                    reportError("Folder's account doesn't exist", "Folder: account id %d doesn't exist", accId);
                    delete = true;
                } else if (!seenVirtualAccounts.contains(accId)) {
                    seenVirtualAccounts.add(accId);
                    virtualFolderId = c.getLong(rowIdIdx);
                } else {
                    reportError("Multiple virtual folders", "Multiple folders for virtual account type %d", accId);
                    delete = true;
                }

            } else {
                long parentId = c.getLong(0);
                // The parent must already be in the map, which is filled as the cursor advances,
                // so a child row read before its parent row is reported and deleted.
                if (parentId > 0) {
                    parent = (Folder2) folders.get(parentId);
                    if (parent == null) {
                        reportError("Folder's parent doesn't exist", "Folder: parent folder id %d doesn't exist", parentId);
                        delete = true;
                    }
                }
            }
            if (delete) {
                deleteRow(dds, "folders", c.getLong(rowIdIdx));
            } else {
                // The virtual folder (acc is null) is built as the app builds the Outbox.
                final DbObject folder = acc == null ? new AccountFolder(app, c) : new Folder2(acc, parent, c);
                folders.put(folder.rowId, folder);
            }
        }
        c.close();
        if (cancelled) return;

        // Runs only after the folder loop has finished, since it needs the complete set of kept
        // folders.
        Cursor dc = mds.query("folderData", DbUtils.ID_COLUMNS, null, null, null, null, null);
        while (dc.moveToNext() && !cancelled) {
            long id = dc.getLong(0);
            if (!folders.containsKey(id)) {
                reportError("Folder data for non-existent folder", "Folder data for non-existent folder %d", id);
                deleteRow(mds, "folderData", id);
            }
        }
        dc.close();

    }

    private void checkHosts(SQLiteDatabase dds) {
        Cursor c = dds.query("hosts", new String[]{"_id", "accountId"}, null, null, null, null, null);
        while (c.moveToNext() && !cancelled) {
            long id = c.getLong(0);
            long accId = c.getLong(1);
            if (!accounts.containsKey(accId)) {
                reportError("Invalid host", "Host %d: account id %d doesn't exist", id, accId);
                deleteRow(dds, "hosts", id);
            }
        }
        c.close();
    }

    private void checkIdentities(SQLiteDatabase db) {
        final Cursor c = db.query("identities", new String[]{"_id", "accountId"}, null, null, null, null, null);
        while (c.moveToNext() && !cancelled) {
            long id = c.getLong(0);
            long accId = c.getLong(1);
            if (!accounts.containsKey(accId)) {
                reportError("Invalid identity", "Identity %d: account id %d doesn't exist", id, accId);
                deleteRow(db, "identities", id);
            }
        }
        c.close();
    }

    /**
     * Assigns each message at most one error: a missing folder, a duplicate UID within a synced
     * folder, a non-draft message in a non-synced folder, or an Outbox message whose account
     * cannot be found. Failing rows are deleted, the rest go into messageFlags. Then search index
     * entries without a kept message are removed.
     */
    private void checkMessages(SQLiteDatabase db) {
        final Cursor c = db.query("messages", new String[]{"_id", "folderId", "flags", "uid"}, null, null, null, null, null);
        // Folder id to the set of UIDs already seen in it; for example, two messages with UID "12"
        // in folder 5 keep the first and delete the second.
        final Map uids = new HashMap();
        while (c.moveToNext() && !cancelled) {
            long id = c.getLong(0);
            long folderId = c.getLong(1);
            int flags = c.getInt(2);
            String error = null;
            String errorClass = null;

            final Folder2 folder = (Folder2) folders.get(folderId);
            if (folder == null) {
                errorClass = "Message's folder doesn't exist";
                error = String.format(Locale.US, "Message %d: folder id %d doesn't exist", id, folderId);
            } else {
                // Bit 0x2000 marks drafts; they skip both the UID check and the synced-folder
                // check.
                if ((flags & 0x2000) != 0) {
                    // drafts are not checked for UIDs or sync state
                } else if (folder.isSynced()) {
                    Set folderUids = (Set) uids.get(folderId);
                    if (folderUids == null) {
                        folderUids = new HashSet();
                        uids.put(folderId, folderUids);
                    }
                    String uid = c.getString(3);
                    if (folderUids.contains(uid)) {
                        error = String.format(Locale.US, "Message %d: duplicate UID: %s in folder %s", id, uid, folder.getName());
                        errorClass = "Duplicate message UID";
                    } else {
                        folderUids.add(uid);
                    }
                } else {
                    errorClass = "Synced msg in nonsynced folder";
                    error = String.format(Locale.US, "Message %d: synced message found in non-synced folder %s", id, folder.getName());
                }

                // Only messages still without an error in the folder recorded as virtualFolderId
                // get this check, which loads the full message to find an account for it among the
                // known accounts.
                if (error == null && folderId == virtualFolderId) {
                    if (AccountFolder.findFolderPosition(app.loadMessage(id), accounts.values()) == null) {
                        errorClass = "Undefined account in Outbox message";
                        error = String.format(Locale.US, "Outbox message %d: account not found", id);
                    }
                }
            }
            if (error != null) {
                reportError(errorClass, error);
                deleteRow(db, "messages", id);
            } else {
                messageFlags.put(id, flags);
            }
        }
        c.close();

        if (cancelled) return;
        // Search rows are keyed by docid instead of _id, so they are removed with a direct delete
        // rather than deleteRow.
        final Cursor fc = db.query("search", new String[]{"docid"}, null, null, null, null, null);
        while (fc.moveToNext() && !cancelled) {
            long id = fc.getLong(0);
            if (messageFlags.get(id) == null) {
                reportError("FTS message doesn't exist", "FTS %d: message doesn't exist", id);
                db.delete("search", "docid=" + id, null);
            }
        }
        fc.close();
    }

    /**
     * Works on the rules held by the app rather than on a table: account ids no longer present are
     * dropped from each rule, and rules are saved once at the end only if any changed.
     */
    private void checkRules() {
        boolean modified = false;
        for (Object o : app.rules) {
            final Rule r = (Rule) o;
            if (r.accounts == null) continue;
            // Iterating over a copy allows removing entries from r.accounts inside the loop.
            final ArrayList accIds = new ArrayList(r.accounts);
            for (Object a : accIds) {
                Long id = (Long) a;
                if (!accounts.containsKey(id)) {
                    r.accounts.remove(id);
                    reportError("Rule account not found", "Rule %s: account not found: %d", r.name, id);
                    modified = true;
                }
            }
        }
        if (modified) app.saveRules();
    }

    /**
     * Only reports signature images with null data or a sigId not in the signatures table; no rows
     * are changed here.
     */
    private void checkSignatures(SQLiteDatabase db) {
        final Set sigIds = new HashSet();
        final Cursor c = db.query("signatures", DbUtils.ID_COLUMNS, null, null, null, null, null);
        while (c.moveToNext() && !cancelled) {
            sigIds.add(c.getLong(0));
        }
        c.close();

        final Cursor ic = db.query("signature_images", new String[]{"_id", "sigId", "data"}, null, null, null, null, null);
        while (ic.moveToNext()) {
            long id = ic.getLong(0);
            long sigId = ic.getLong(1);
            if (ic.isNull(2)) {
                reportError("Null signature image", "Signature image %d: has null data", id);
            }
            if (!sigIds.contains(sigId)) {
                reportError("Orphaned signature image", "Orphaned signature image %d", id);
            }
        }
        ic.close();
    }

    /**
     * Keeps only widget rows whose id is among the ids AppWidgetManager currently holds for
     * WidgetProvider; on any failure the whole widgets table is emptied.
     */
    private void checkWidgets(SQLiteDatabase db) {
        final AppWidgetManager wm = AppWidgetManager.getInstance(app);
        final ComponentName cn = new ComponentName(app, WidgetProvider.class);
        final int[] appWidgetIds = wm.getAppWidgetIds(cn);
        final Set validIds = new HashSet();
        // Each int id is widened to long so that it boxes to Long and matches the longs read from
        // the cursor.
        for (int id : appWidgetIds) validIds.add((long) id);
        final Cursor c = db.query("widgets", DbUtils.ID_COLUMNS, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                final long id = c.getLong(0);
                if (!validIds.contains(id)) {
                    reportError("Widget not found", "Widget %d not present", id);
                    deleteRow(db, "widgets", id);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            clearTable(db, "widgets");
        } finally {
            c.close();
        }
    }

    /**
     * Removes every row of the table and counts it as a single error.
     */
    private void clearTable(SQLiteDatabase db, String table) {
        db.delete(table, null, null);
        reportError("Empty table", "Removing all entries in table %s", table);
    }

    private static void deleteRow(SQLiteDatabase db, String table, long id) {
        db.delete(table, "_id=" + id, null);
    }

    /**
     * Returns the paths of the directory's direct entries, without descending into subdirectories;
     * an empty set comes back when the app reports no directory or the listing returns null.
     */
    private Set listAttachmentFiles(boolean external) {
        final Set sf = new HashSet();

        final String s = app.getAttachmentsDir(external);
        if (s != null) {
            File[] files = new File(s).listFiles();
            if (files != null) {
                for (File f : files) {
                    sf.add(f.toString());
                }
            }
        }
        return sf;
    }

    private void optimizeFts() {
        try {
            // Inserting the value 'optimize' into the column named after an SQLite FTS table asks
            // SQLite to merge that index; a failure is only reported.
            app.getDatabase().execSQL("INSERT INTO search(search) VALUES('optimize')");
        } catch (SQLException e) {
            reportError("FTS error", "FTS error %s", e.getMessage());
        }
    }

    /**
     * Only the formatted detail is logged; the count is raised before the callback, so the first
     * error reaches the listener as 1.
     */
    private void reportError(String logMessage, String format, Object... a) {
        AppUtils.logError(String.format(format, a));
        listener.onErrorCount(++errorCount);
    }

    /**
     * If either database cannot be opened, the method returns without calling onFinished.
     */
    public void runChecks() {
        AppUtils.logDebug("Self-checking...");
        SQLiteDatabase dds, mds;
        try {
            mds = app.getDatabase();
            dds = app.getSettingsDatabase();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            return;
        }
        try {
            // Each transaction is marked successful only after checkAll returns; if it throws,
            // both are ended without that mark, their changes are rolled back, and the exception
            // leaves this method before onFinished.
            mds.beginTransaction();
            dds.beginTransaction();
            checkAll(mds, dds);
            mds.setTransactionSuccessful();
            dds.setTransactionSuccessful();
        } finally {
            mds.endTransaction();
            dds.endTransaction();
        }

        listener.onProgress("Optimize DB");
        // Optimization runs after both transactions have ended, and the file length is measured
        // before and after it for the debug log.
        final File f = app.getDatabaseFile();
        if (f != null) {
            final long before = f.length();
            optimizeFts();
            final long after = f.length();
            AppUtils.logDebug("Data DB optimized from %s to %s", AppUtils.formatSize(app, before), AppUtils.formatSize(app, after));
        }

        boolean withErrors = errorCount > 0;
        listener.onFinished(withErrors);
        AppUtils.logDebug(" ... done, " + (withErrors ? "errors found" : "no errors"));
    }
}
