/*
 * Opens a checklist of an account's folders, where each folder gets a sync mode and a summary of
 * how many messages it syncs. run builds AccountDetailsFragment with the account list as its
 * target fragment. Ticking a folder's toggle opens a popup of sync modes, and the chosen mode is
 * saved on the folder and marks the dialog as changed. When the dialog closes after a change, the
 * list's toggleExpand is called for the account.
 */
package app.actions;

import android.view.View;
import android.widget.CompoundButton;

import app.actionbar.ActionItemBar.BarItem;
import app.actionbar.ActionItemBar.CheckableItem;
import app.actionbar.ActionItemBar.ItemList;
import app.actionbar.ActionItemBar.RunnableItem;
import app.actionbar.MenuPopup;
import app.actionbar.MenuPopup.MenuListener;
import app.cert.ListItem;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.TreeNode.CheckableTreeNode;
import com.elnerel.PM.Fragment.AccountListFragment;
import com.elnerel.PM.Fragment.FolderSelectFragment;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.util.Collection;
import java.util.List;

public abstract class AccountDetailsAction extends RunnableItem {
	/**
	 * Parallel tables indexed by the folder's disabled value: 0 for off, 1 for settings only, 2
	 * for full sync.
	 */
	private static final int[] labelIds = new int[] {R.string.sync_disabled, R.string.sync_settings_only, R.string.sync_on};
	private static final int[] iconIds = new int[] {R.drawable.ic_bars_cross, R.drawable.ic_cfgmode, R.drawable.ic_cloud};

	private final AccountListFragment fragment;
	private final Account.AccountItem account;

	public AccountDetailsAction(AccountListFragment fr, Account.AccountItem account) {
		super(R.string.account_details, R.drawable.account_details);
		fragment = fr;
		this.account = account;
	}

	@Override
	public void run() {
		AccountDetailsFragment folderList = new AccountDetailsFragment(fragment.getApp(), account, titleRes, iconRes);
		// onDismiss casts this target back to AccountListFragment.
		folderList.setTargetFragment(fragment, 0);
		folderList.showFolderSelect(fragment.getFragmentManager());
	}

	public static class AccountDetailsFragment extends FolderSelectFragment {
		AccountDetailsFragment(ProfiMailApp app, Account.AccountItem account, int titleResId, int imageResId) {
			super(app, account.getFolder(), app.getString(titleResId), imageResId, 0);
			this.account = account;
			// Opens with the first entry expanded; that entry must be an Folder.FolderItem.
			expandFolder((Folder.FolderItem) entries.get(0));
		}

		private final Account.AccountItem account;

		/**
		 * Fragments need a public no-argument constructor for re-creation. Without an account,
		 * onDismiss skips the list update.
		 */
		public AccountDetailsFragment() {
			account = null;
		}

		protected AccountDetailsFragment(Collection roots, ProfiMailApp app, int titleResId, int imageResId, int headerVisibility) {
			super(app, roots, app.getString(titleResId), imageResId, headerVisibility);
			List<CheckableTreeNode> entries = (List) this.entries;
			for (CheckableTreeNode _e : entries) {
				// Every account root starts expanded, where the list shows folders.
				if (_e instanceof Account.AccountItem && showsFolders()) expandFolder(_e);
			}
			account = null;
		}

		/** Whether the account rows open onto their folders. */
		protected boolean showsFolders() {
			return true;
		}

		@Override
		protected void updateCheckState(ListItem.ViewHolder vh) {
			super.updateCheckState(vh);
			ListItem e = vh.item;
			if (e instanceof Folder2.FolderItem) {
				Folder2 folder = (Folder2) ((CheckableTreeNode) e).getObject();
				vh.toggleBox.setVisibility(View.VISIBLE);
				StringBuilder sb = new StringBuilder();
				if (folder.isSynced()) {
					if (sb.length() > 0) sb.append(", ");
					sb.append(getString(R.string.sync_messages)).append(": ");
					// A negative value is shown as a limit through sync_messages_limit, so -500
					// gives the limit text for 500. Zero is shown as 25000, and positive values
					// appear unchanged.
					int nToSync = folder.maxMessagesToSync;
					if (nToSync < 0) sb.append(getString(R.string.sync_messages_limit, -nToSync));
					else sb.append(nToSync == 0 ? 25000 : nToSync);
				}
				vh.setSubtitle2(sb.toString());
			}
		}

		@Override
		public boolean isHidden(Folder.FolderItem e) {
			return true;
		}

		@Override
		protected boolean canSelectFolders() {
			return false;
		}

		protected MenuPopup popupMenu;
		@Override
		protected void onEntryClick(final Folder.FolderItem item, final View view) {
			super.onEntryClick(item, view);
			if (item instanceof Folder2.FolderItem) {
				Folder.FolderItem fi = (Folder.FolderItem) item;
				new Folder2.FolderPrefsFragment((Folder2) fi.getFolder()).showDialog(getParentFragmentManager());
			}
		}

		protected boolean changed;

		@Override
		protected void onCheckToggled(final Folder.FolderItem item, final View view, boolean checked) {
			// Only ticking opens the popup. The dismiss listener unticks the view again, so the
			// toggle acts as a button.
			if (checked && item instanceof Folder2.FolderItem) {
				final Folder2 folder = (Folder2) item.getObject();
				MenuListener l = new MenuListener() {
					@Override public void onItemSelected(BarItem item)  {}
					public void onItemAction(BarItem item, View linkBtn, View anchor) {}
					@Override
					public void onDismiss() {
						((CompoundButton) view).setChecked(false);
						popupMenu = null;
					}
				};

				ItemList actions = new ItemList();
				// Unselectable folders get only the first two modes. A value of 2 on such a folder
				// is lowered to 1 in memory so that a shown entry is checked; it is saved only if
				// a mode is then picked.
				int nEntries = 2;
				if (item.isSelectable()) nEntries++;
				else {
					if (folder.disabled == 2) folder.disabled = 1;
				}
				for (int i = 0; i < nEntries; i++) {
					final int itemId = i;
					CheckableItem ci = new CheckableItem(labelIds[i], iconIds[i], i) {
						@Override
						protected void onCheckedChanged(boolean checked) {
							// Picking the current mode changes nothing. Otherwise the flag is
							// saved, the account recomputes its disabled flag and the row is
							// redrawn.
							if (folder.disabled != itemId) {
								folder.disabled = (byte) itemId;
								folder.saveFlags();
								((Account) folder.getAccount()).refreshDisabledFlag();
								changed = true;
								refreshRow(item);
							}
						}
					};
					ci.checked = folder.disabled == i;
					ci.expanded = true;
					actions.add(ci);
				}
				popupMenu = new MenuPopup(app, actions, l, view);
				popupMenu.show();
			}
		}
		@Override
		public void onDismiss() {
			super.onDismiss();
			// Closes any popup still open when the dialog goes away.
			if (popupMenu != null) popupMenu.dismiss();
			// Only the single-account constructor sets account, so lists built from a collection
			// never touch the target fragment.
			if (changed && account != null) {
				AccountListFragment af = (AccountListFragment) getTargetFragment();
				af.toggleExpand(account);
			}
		}
	}
}
