/*
 * Backs up the settings database through Android's backup framework. getFilesDir is redirected to
 * the database directory because FileBackupHelper resolves file names against it, which lets
 * "MailSettings.db" be found. After a restore, cached data and accounts are reloaded while holding
 * the application's lock, so the in-memory state follows the restored file.
 */
package com.elnerel.PM.Utils;

import app.util.AppUtils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import com.elnerel.PM.ProfiMailApp;

import java.io.File;
import java.io.IOException;

public class DataBackupAgent extends BackupAgentHelper {
	@Override
	public File getFilesDir() {
		return getDatabasePath("MailSettings.db").getParentFile();
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		AppUtils.logDebug("DataBackupAgent.onBackup");
		super.onBackup(oldState, data, newState);
	}

	@Override
	public void onCreate() {
		BackupHelper helper = new FileBackupHelper(this, "MailSettings.db");
		addHelper("dbs", helper);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		AppUtils.logDebug("DataBackupAgent.onRestore");
		super.onRestore(data, appVersionCode, newState);
		ProfiMailApp app = (ProfiMailApp)getApplicationContext();
		synchronized (app) {
			app.resetCachedData();
			app.loadAccounts();
		}
	}
}
