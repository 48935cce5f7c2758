package com.elnerel.PM.CoreObjects;

import com.elnerel.PM.Fragment.FolderTreeFragment;
import com.elnerel.PM.ProfiMailApp;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The unified inbox: a virtual folder of the "All accounts" account whose messages are those of
 * the folders getFolders returns.
 */
public class AccountsFolder extends Folder2 {
	public AccountsFolder(ProfiMailApp app) {
		super(new UnifiedFolder(app), null);
		parent = account;
		// Not stored; the negative id sets it apart from unsaved folders, as for its account.
		rowId = -1;
		nonSynced = true;
	}

	@Override
	public String getName() {
		return account.getName();
	}

	@Override
	public boolean isVirtual() {
		return true;
	}

	/** Its counts are the sums of its folders' counts; it is redrawn with them. */
	@Override
	public void notifyChanged(Object arg) {
		FolderStats sum = new FolderStats();
		for (Folder2 f : getFolders())
			sum.add(f.getStatsObject());
		getStatsObject().copyFrom(sum);
		getApp().postEvent(2, this);
	}

	/** The inboxes of the visible accounts. */
	public Collection<Folder2> getFolders() {
		ProfiMailApp app = getApp();
		Collection<Folder2> result = new ArrayList<>();
		if (!app.loadAccounts())
			return result;
		for (Object a : app.accounts) {
			Folder2 inbox = ((Account) a).findConnectedChild();
			if (UnifiedFolder.includes(inbox))
				result.add(inbox);
		}
		return result;
	}

	/** The row of the unified inbox in folder lists. */
	public class AccountsFolderItem extends Folder2.FolderItem {
		public AccountsFolderItem(FolderTreeFragment fragment) {
			super(fragment);
		}
	}
}
