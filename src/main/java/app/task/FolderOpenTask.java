package app.task;

import mail.Folder;
import mail.MailException;
import mail.MailStore;

import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

/**
 * Deletes a folder: on the server through the worker's connection, then here with its messages;
 * run() is the path of a folder that is only here.
 */
public class FolderOpenTask extends MailTask implements Runnable {
	private final Folder2.FolderItem target;

	/**
	 * With submit, this starts right away as a Runnable that only deletes the folder here and
	 * unregisters.
	 */
	public FolderOpenTask(ProfiMailApp app, Folder2.FolderItem item, boolean submit) {
		super(item.getFolder().account, item.getFolder());
		target = item;
		if (submit)
			start2(this);
	}

	@Override
	protected String mapFolderName(String msg) {
		return app.getString(R.string.err_cant_open_f, target.getTitle(), msg);
	}

	@Override
	protected boolean runWork(MailStore connection) throws MailException {
		// Returning true makes the worker unregister this task on the UI unless it was cancelled.
		Folder opened = item.resolveSource(connection);
		applyChanges(opened, false);
		if (opened.exists())
			opened.delete();
		item.deleteWithTransaction();
		return true;
	}

	@Override
	public CharSequence getTitle() {
		return app.getString(R.string.opening_folder);
	}

	@Override
	public void run() {
		item.deleteWithTransaction();
		unregisterOnUi();
	}
}
