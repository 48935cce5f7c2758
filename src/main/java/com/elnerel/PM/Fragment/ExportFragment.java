/*
 * Writes the app's settings into a zip file in the shared Documents folder, optionally adding the
 * getDatabaseFile file and two attachment folders, while a horizontal progress dialog shows bytes
 * copied. ExportOptionsDialog reads a checkbox and opens the export fragment with that choice in
 * its arguments. onCreate picks the target file and takes the app lock, the base class runs
 * runTask on a background task, and onSuccess releases the lock and reports the path. The copy
 * thread and the main thread share bytesWritten, totalBytes and progressListener's cancelled flag,
 * which the Cancel button and I/O errors set.
 */
package com.elnerel.PM.Fragment;

import app.base.BaseApplication;
import app.util.AppUtils;
import app.util.BaseDialogFragment;
import app.util.DbChecker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentManager;

import com.elnerel.PM.CoreObjects.RuleList;
import com.elnerel.PM.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ExportFragment extends SettingsTransferFragment implements DialogInterface.OnClickListener {

    /**
     * Running count of bytes copied into the zip so far; written on the copy thread by zipFile and
     * progressListener, and read on the main thread to set the dialog's progress.
     */
    private int bytesWritten;
    private File exportFile;
    /**
     * Sum of the sizes of everything to be exported, computed in runTask before copying and used
     * as the dialog's maximum.
     */
    private int totalBytes;
    private boolean exportData;

    /**
     * Holds the lock state from before onCreate, so onSuccess clears only a lock this export set.
     */
    private boolean wasLocked;

    /**
     * Kept for the framework, which recreates fragments through a no-argument constructor; the
     * export choice then comes back from the saved arguments, not from a field.
     */
    public ExportFragment() {
    }

    /**
     * Starts with the options dialog; the export itself begins only when that dialog's positive
     * button is pressed.
     */
    public static void show(FragmentManager fm) {
        new ExportOptionsDialog().show(fm, "Export");
    }

    public static void showWithData(FragmentManager fm, boolean data) {
        new ExportFragment(data).show(fm, "Export");
    }

    public final static class ExportOptionsDialog extends BaseDialogFragment
    {
        private View dialogView;

        @Override
        protected void initDialog(AlertDialog dlg)
        {
            super.initDialog(dlg);
            setIconAndTitle(dlg, 0, 2131820744);
            dialogView = dlg.getLayoutInflater().inflate(R.layout.export_options, null);
            dlg.setView(dialogView);
            setupDialogButtons(dlg);
        }

        @Override
        protected void onPositive(AlertDialog dlg) {
            // The includeData checkbox decides whether the getDatabaseFile file and the attachment
            // folders go into the zip.
            boolean data = ((CheckBox)dialogView.findViewById(R.id.includeData)).isChecked();
            showWithData(getActivity().getSupportFragmentManager(), data);
        }
    }

    public ExportFragment(boolean data) {
        Bundle b = new Bundle();
        // onCreate reads this same "exportData" key, so the two names must match.
        b.putBoolean("exportData", data);
        setArguments(b);
    }

    /**
     * Time of the last posted progress update, used by the throttle below.
     */
    private long lastProgressTime = System.currentTimeMillis();

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            ProgressDialog d = (ProgressDialog) getDialog();
            if (d != null)
                d.setProgress(bytesWritten);
        }
    };

    /**
     * Receives copy progress on the background thread and posts a dialog update at most once per
     * 100 ms; for example, after a post at 1000 ms a report at 1080 ms only stores the count, and
     * one at 1101 ms posts again. Its cancelled flag is the stop signal that runTask and
     * zipDirectory check.
     */
    private final AppUtils.ProgressCallback progressListener = new AppUtils.ProgressCallback() {
        @Override
        public void onProgress(long current) {
            bytesWritten = (int) current;
            long now = System.currentTimeMillis();
            if (now - lastProgressTime > 100) {
                lastProgressTime = now;
                BaseApplication.mainHandler.post(progressUpdater);
            }
        }
    };

    /**
     * Adds up the lengths of only the direct files in dir, the same set zipDirectory writes, so
     * the total matches what is copied; a null listing counts as 0.
     */
    private static long sizeOfFiles(File dir) {
        File[] files = dir.listFiles();
        long size = 0;
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory())
                    size += file.length();
            }
        }
        return size;
    }

    /**
     * Writes each plain file of dir under parentPath, skipping subdirectories, and stops between
     * files once the export is cancelled.
     */
    private void zipDirectory(ZipOutputStream zos, File dir, String parentPath) throws IOException {
        AppUtils.logDebug("Export directory " + dir.toString());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (progressListener.cancelled)
                    break;
                if (!f.isDirectory())
                    zipFile(zos, f, parentPath);
            }
        }
    }

    private void zipFile(ZipOutputStream zos, File file, String parentPath) throws IOException {
        // The input is opened before the entry is added, so a missing file throws
        // FileNotFoundException without leaving an empty entry in the zip.
        FileInputStream in = new FileInputStream(file);
        try {
        if (parentPath == null)
            parentPath = "";
        // Entry names are the prefix plus the file name: a null prefix puts MailSettings.db at the
        // zip root, while "Attachments/" turns a.pdf into Attachments/a.pdf.
        String entryPath = parentPath + file.getName();
        ZipEntry entry = new ZipEntry(entryPath);
        entry.setMethod(ZipEntry.DEFLATED);
        entry.setSize(file.length());
        zos.putNextEntry(entry);
        // The starting count is saved first because progressListener overwrites the field during
        // the copy; afterwards the field is set to that start plus the bytes copied.
        int bytesWritten = this.bytesWritten;
        long copied = AppUtils.copyStreamWithProgress(in, zos, null, -1, progressListener, bytesWritten, 1, 1L);
        this.bytesWritten = (int)(bytesWritten + copied);
        zos.closeEntry();
        }
        finally {
            in.close();
        }
    }

    @Override
    protected void onSuccess() {
        try {
            // A lock that was already held before this export began stays in place.
            if (!wasLocked)
                app.setLocked(false);
            // The toast shows the canonical path of the written zip; if resolving that path fails,
            // no message is shown.
            app.showToast(app.getString(R.string.fmt_settings_exported, exportFile.getCanonicalPath()));
        }
        catch (IOException e2) { /* nop */ }
    }

    @Override
    protected void runTask() {
        try {
            try {
                // totalBytes is rebuilt from zero on each run, from the current file sizes.
                totalBytes = 0;

                File dbFile = app.getDatabasePath("MailSettings.db");
                File settingsDir = app.getDatabaseFile();
                File mboxFile = app.getConfigFile();
                File rulesFile = RuleList.getRulesFile(app);

                File attachDir = null, inlineAttachDir = null;

                if (exportData) {
                    // Runs the database checks before exporting, with every callback ignored, then
                    // gives up if the user cancelled meanwhile.
                    DbChecker checker = new DbChecker(app, new DbChecker.CheckListener() {
                        @Override
                        public void onProgress(String text) {

                        }

                        @Override
                        public void onErrorCount(int count) {

                        }

                        @Override
                        public void onFinished(boolean success) {

                        }

                    });
                    checker.runChecks();

                    if (progressListener.cancelled)
                        return;
                    String dirName = app.getAttachmentsDir(false);
                    if (dirName != null) {
                        attachDir = new File(dirName);
                        totalBytes += sizeOfFiles(attachDir);
                    }
                    dirName = app.getAttachmentsDir(true);
                    if (dirName != null) {
                        inlineAttachDir = new File(dirName);
                        totalBytes += sizeOfFiles(inlineAttachDir);
                    }
                    totalBytes += settingsDir.length();
                }

                totalBytes += dbFile.length();
                totalBytes += mboxFile.length();
                totalBytes += rulesFile.length();

                // Sets the maximum now that the total is known; a dialog created later reads
                // totalBytes in onCreateDialog.
                ProgressDialog d = (ProgressDialog) getDialog();
                if (d != null) {
                    d.setMax(totalBytes);
                }

                // FileOutputStream replaces any earlier export at the same fixed path.
                FileOutputStream os = new FileOutputStream(exportFile);
                ZipOutputStream zos = new ZipOutputStream(os);
                try {

                // the database is kept in a transaction while its file is copied
                SQLiteDatabase db = app.getSettingsDatabase();
                db.beginTransaction();
                try {
                    zipFile(zos, dbFile, null);
                }
                finally {
                    db.endTransaction();
                }
                // Cancellation is checked between files; an early return still closes os through
                // the finally below, and the outer finally then deletes the partial file.
                if (progressListener.cancelled)
                    return;

                // The config and rules files are optional; if either cannot be opened it is left
                // out and the export goes on.
                try {
                    zipFile(zos, mboxFile, null);
                }
                catch (FileNotFoundException e) { /* nop */ }

                try {
                    zipFile(zos, rulesFile, null);
                }
                catch (FileNotFoundException e) { /* nop */ }
                if (progressListener.cancelled)
                    return;

                // With data included, the getDatabaseFile file is copied inside a getDatabase
                // transaction, followed by the two attachment folders, each under its own folder
                // prefix.
                if (exportData) {
                    db = app.getDatabase();
                    db.beginTransaction();
                    try {
                        zipFile(zos, settingsDir, null);
                    }
                    finally {
                        db.endTransaction();
                    }
                    if (progressListener.cancelled)
                        return;

                    if (attachDir != null)
                        zipDirectory(zos, attachDir, "Attachments/");
                    if (progressListener.cancelled)
                        return;

                    if (inlineAttachDir != null)
                        zipDirectory(zos, inlineAttachDir, "InlineAttachments/");
                }
                zos.close();
                }
                finally {
                    os.close();
                }
            }
            catch (IOException e) {
                // An I/O failure is turned into a cancel so the partial zip is deleted, and the
                // message makes the base class show a toast instead of calling onSuccess.
                progressListener.cancelled = true;
                errorMessage = "Export failed: " + e.getMessage();
            }
        }
        finally {
            // Covers both a user cancel and a caught failure, since each leaves cancelled set.
            if (progressListener.cancelled) {
                exportFile.delete();
            }
        }
    }

    @Override
    protected int getTitleResId() {
        return 2131820746;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The zip always goes to the shared Documents folder, created if absent, under one fixed
        // name.
        File parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        parent.mkdirs();
        exportFile = new File(parent, "Settings.profimail.zip");
        Bundle b = getArguments();
        // The flag is read back from the arguments, which survive fragment recreation.
        exportData = b.getBoolean("exportData");
        wasLocked = app.isLocked();
        // The lock is taken here, before onStart starts the task.
        app.setLocked(true);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds on the base class's dialog and restores max and progress from the fields, so a
        // recreated dialog shows the export's current state; the empty number format hides the
        // numeric counter text.
        ProgressDialog d = (ProgressDialog) super.onCreateDialog(savedInstanceState);
        d.setMax(totalBytes);
        d.setProgress(bytesWritten);
        d.setProgressNumberFormat("");
        d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The negative button sends clicks to onClick, which only sets the cancel flag; the copy
        // stops at its next check.
        d.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(2131820640), this);
        return d;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        progressListener.cancelled = true;
    }
}
