package com.elnerel.PM.CoreObjects;

import android.graphics.drawable.Drawable;

import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

/**
 * The virtual account "All accounts": the account of the outbox and of the unified inbox
 * (AccountsFolder). It is never stored.
 */
public class UnifiedFolder extends AbstractFolder {
	public UnifiedFolder(ProfiMailApp app) {
		super(app);
		// A negative id sets this apart from unsaved objects, which have rowId 0.
		rowId = -1;
	}

	@Override
	public String getName() {
		return app.getString(R.string.all_accounts);
	}

	@Override
	public Drawable getIcon() {
		return Folder2.createFolderIcon(app, true, (byte) 9);
	}

	/** True for the folders the unified inbox shows: the inboxes of the visible accounts. */
	public static boolean includes(Folder folder) {
		return folder instanceof Folder2 && ((Folder2) folder).isInbox() && folder.getAccount().isVisible();
	}
}
