/*
 * Shows the mail accounts and their folders as a tree, with an optional unified header row and an
 * outbox status row, and opens folders either in a side detail pane or in MessageListActivity.
 * selectedItem holds the shared selection: showFolder, editAccount and clearSelectedItem change
 * it, and updateCheckState reads it so that rows draw as selected. twoPane comes from the app's
 * landscape-layout check and decides which of the two ways a folder opens. The nested activity
 * hosts the fragment and sends key events to it. Nested dialogs handle exit, moving data and the
 * log preview, and OptionsMenu builds the toolbar submenu on demand.
 */
package com.elnerel.PM.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.AbstractFolder;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.ProfiMailApp;
import com.selrevan.RichTextEditor.ColorPickerDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import unnamed.AccountListAction;
import app.actionbar.ToolbarPopup;
import app.actions.AboutAction;
import app.actions.AddAccountAction;
import com.elnerel.PM.R;
import app.util.BackgroundTask;
import app.util.BaseDialogFragment;
import app.actions.Dialogs;
import app.base.LimitedInputStream;
import app.cert.ListItem;
import app.util.AppUtils;
import app.base.BaseApplication;
import app.actionbar.ActionItemBar;
import app.util.DbChecker;
import app.task.ErrorToast;
import app.prefs.MainSettingsFragment;
import app.base.Utils;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

public final class AccountListFragment extends FolderTreeFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// twoPane is read again here and not only in onCreate, because the retained instance
		// outlives configuration changes and the layout mode can change between them.
		twoPane = app.isLayoutLandscape();
		rootView = (ViewGroup) inflater.inflate(R.layout.account_list, container, false);
		return rootView;
	}

	@Override
	public void updateCheckState(ListItem.ViewHolder holder) {
		super.updateCheckState(holder);
		boolean selected = false;
		// In two-pane mode every row's item is cast to Folder.FolderItem, so every row in the list
		// must be one.
		if (twoPane) {
			Folder n = ((Folder.FolderItem) holder.item).getFolder();
			// The selection is compared by reference, so only the very object stored in
			// selectedItem matches.
			selected = selectedItem == n;
			// a collapsed account row also shows as selected while one of its folders is selected
			if (!selected && holder.item instanceof Account.AccountItem) {
				Account.AccountItem a = (Account.AccountItem) holder.item;
				if (!a.isExpanded()) {
					selected = selectedItem instanceof Folder && ((Folder) selectedItem).getAccount() == a.getFolder();
				}
			}
		}
		bindChecked(holder, selected);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootView = null;
		// The popup is dismissed and dropped together with the view, and onViewCreated builds a
		// new one.
		actionBar.dismiss2();
		actionBar = null;
	}

	@Override
	public void toggleFolder(TreeNode.CheckableTreeNode item) {
		super.toggleFolder(item);
		// Copies the row's new expanded state into its folder, so the toggle is remembered outside
		// the list.
		if (item instanceof Folder.FolderItem) ((Folder.FolderItem) item).getFolder().setExpanded(item.isExpanded());
	}

	/**
	 * Expanding runs inside one database transaction. The inTransaction flag lets collapseFolder
	 * and expandFolder write each folder's expanded flag only while a user expansion is in
	 * progress.
	 */
	@Override
	public void expandSubtree(TreeNode.CheckableTreeNode item) {
		inTransaction = true;
		SQLiteDatabase db = app.getDatabase();
		db.beginTransaction();
		try {
			super.expandSubtree(item);
			// Without this call, endTransaction in the finally block rolls back every write made
			// during the expansion.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		inTransaction = false;
	}

	@Override
	public void onStart() {
		super.onStart();

		// A start selection is picked only in two-pane mode when nothing is selected: first the
		// activeFolder extra of the launching intent, then the default account's connected child.
		if (selectedItem == null && twoPane) {
			Intent it = getActivity().getIntent();
			Bundle opts = it.getExtras();
			if (opts != null) {
				long folderId = opts.getLong("activeFolder");
				if (folderId != 0) {
					// Removing the extra makes it apply once, so a later onStart with the same
					// intent does not pull the selection back.
					it.removeExtra("activeFolder");
					Folder folder = app.findFolderById(folderId);
					if (folder != null) selectedItem = folder;
				}
			}
			if (selectedItem == null) {
				AbstractFolder acc = app.findDefaultAccount();
				if (acc != null) selectedItem = acc.findConnectedChild();
			}
		}
		// The selection is cleared before showFolder because, with selectedItem already equal to
		// the folder, showFolder would start MessageListActivity instead of filling the detail
		// pane. In single-pane mode nothing is shown next to the list, so the selection is simply
		// dropped.
		if (selectedItem instanceof Folder) {
			Fragment f = getParentFragmentManager().findFragmentById(R.id.detail_container);
			if (twoPane) {
				if (!(f instanceof MessageListFragment)) {
					Folder folder = (Folder) selectedItem;
					clearSelectedItem();
					showFolder(folder, false);
				}
			} else clearSelectedItem();
		}
		updateFolderStatusItem();
		notifyDataChanged();
		updateEmptyState();

		app.isDebugBuild();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.add_account).setOnClickListener(this::onAddClick);
		// A single submenu entry, whose contents OptionsMenu rebuilds each time it opens.
		optionsMenu = new ActionItemBar.ItemList(new ActionItemBar.BarItem[]{new OptionsMenu()});

		(actionBar = new ToolbarPopup(getActivity(), new ActionItemBar.ItemListenerAdapter() {
		})).setItems(optionsMenu);

		actionBar.setIcon(R.drawable.app_icon);
		actionBar.setTitle(R.string.app_name);
		updateToolbarSubtitle();
		// A tap calls setAllAccountsActive(false) and a long press calls
		// setAllAccountsActive(true).
		View vw = view.findViewById(R.id.activate_all);
		vw.setOnClickListener(this::onDeselectAllClick);
		vw.setOnLongClickListener(this::onSelectAllLongClick);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		twoPane = app.isLayoutLandscape();
		// Because the instance is retained, onCreate runs once per instance. The check below skips
		// the start-up mail check when saved state is being restored.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		app.loadAccounts();
		reloadAccounts();
		if (savedInstanceState == null && app.config.checkMailOnStart) setAllAccountsActive(false);
		app.isDebugBuild();
	}

	public final void setAllAccountsActive(boolean isActive) {
		// The network state is checked again before isRefreshEnabled decides. When refreshing is
		// not enabled, a toast is shown and no account is touched.
		if (!app.isNetworkConnected()) app.checkNetworkChanged();
		if (!app.isRefreshEnabled()) {
			app.showToastResource(R.string.cannot_refresh);
			return;
		}
		for (Account acc : (Collection<Account>) getSelectableAccounts()) acc.checkMail(isActive);
	}

	@Override
	public void setListAdapter(ListAdapter adapter) {
		// The spacer footer is added only with the first adapter, so later adapters do not stack
		// more spacers. The false flag makes it unselectable, and footer dividers are turned off
		// so no line appears above it.
		if (listView.getAdapter() == null) {
			View footer = new View(rootView.getContext());

			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					getResources().getDimensionPixelSize(R.dimen.list_footer_height));
			footer.setLayoutParams(lp);
			listView.addFooterView(footer, null, false);
			listView.setFooterDividersEnabled(false);
		}
		super.setListAdapter(adapter);
	}

	public void clearSelectedItem() {
		// selectedItem is cleared before rebindEntry so that updateCheckState redraws the row as
		// unselected.
		Object sel = selectedItem;
		if (sel != null) {
			selectedItem = null;
			rebindEntry(sel);
			if (twoPane) {
				FragmentManager fm = getParentFragmentManager();
				Fragment f = fm.findFragmentById(R.id.detail_container);
				// In two-pane mode the detail pane is emptied, whatever fragment it holds.
				if (f != null) fm.beginTransaction().remove(f).commit();

				if (sel instanceof Folder) {
					Folder folder = (Folder) sel;
					// A collapsed account row is drawn as selected while one of its folders is
					// selected, so after an inbox is deselected that account row is refreshed to
					// drop the highlight.
					if (folder.isInbox()) {
						Folder n = folder.getAccount();
						Account.AccountItem item = (Account.AccountItem) findEntry(n);
						if (item != null && !item.isExpanded()) refreshRow(item);
					}
				}
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// This is the result of EditAccountActivity, started by addNewAccount or editAccount.
			// dbId names the saved account, and "new" chooses between adding a row and collapsing
			// the existing one.
			case 2:
				if (resultCode == Activity.RESULT_OK && data != null) {
					long id = data.getLongExtra("dbId", 0);
					updateAccountItem(app.findAccountById(id),data.getBooleanExtra("new", false));
				}
				break;
			case 3:
				AppUtils.restartActivity(getActivity());
				break;
			// This is the result of the Zip picker from ImportMenu.chooseZipFile, and the chosen
			// URI goes to an ImportSettingsFragment that has no view. commitAllowingStateLoss
			// avoids the exception a plain commit throws once state has been saved.
			case 1: {
				if (resultCode == Activity.RESULT_OK && data != null) {
					ImportSettingsFragment copyService = new ImportSettingsFragment(data.getData());

					FragmentTransaction ft = getParentFragmentManager().beginTransaction();
					ft.add(copyService, null);
					ft.commitAllowingStateLoss();
				}
			} break;
		}
	}

	@Override
	public void onItemChanged(int ev, Object params) {
		switch (ev) {
			case 2:
				if (params == app.getOutbox()) updateFolderStatusItem();
				break;
			case 3:
			case 4: {
				// Codes 3 and 4 toggle the row of the changed folder's parent. When that row is
				// not in the list, nothing happens.
				Folder.FolderItem item = (Folder.FolderItem) findEntry(((Folder)params).getParentFolder());
				if (item != null) toggleExpand(item);
			} break;
			case 5:
			case 7:
				rebindEntry(params);
				break;
			case 6: {
				// The Pair's second element names the folder. After its row is toggled, the loop
				// climbs the parent links to the top-level row, which is then refreshed.
				Pair<?, ?> p = (Pair<?, ?>) params;
				TreeNode.CheckableTreeNode fi = (Folder.FolderItem) findEntry(p.second);
				if (fi == null) break;
				toggleExpand(fi);
				while (fi.parent != null) fi = fi.parent;
				refreshRow(fi);
			} break;
			case 15:
			case 16:
			case 17:
			case 18:
				// Codes 15 to 18 become menu actions, but only when the parameter is a Folder.
				if (params instanceof Folder) runMenuAction(params, ev);
				break;
		}
		super.onItemChanged(ev, params);
	}

	@Override
	public void onCheckToggled(Folder.FolderItem item, View view, boolean check) {
		// The checks run in this order: a current ErrorToast shows its title, otherwise a busy
		// folder has its tasks cancelled, otherwise the folder is set expanded.
		Folder n = item.getFolder();
		if (n.getCurrent() instanceof ErrorToast) app.showToastLong(n.getCurrent().getTitle());
		else if (n.isBusy()) n.cancelTasks();
		else n.setExpanded(true);
	}

	@Override
	public void collapseFolder(TreeNode.CheckableTreeNode item) {
		super.collapseFolder(item);
		if (inTransaction && item instanceof Folder.FolderItem) ((Folder.FolderItem) item).getFolder().setExpanded(false );
	}

	@Override
	public void expandFolder(TreeNode.CheckableTreeNode item) {
		super.expandFolder(item);
		if (inTransaction && item instanceof Folder.FolderItem) ((Folder.FolderItem)item).getFolder().setExpanded(true );
		// Example: an item at indent 1 gives level 2. Rows at indent 2 are its direct subfolders
		// and rows deeper than that are skipped. The first row at indent 1 or less ends the scan,
		// because it lies outside this subtree.
		int level = item.indentLevel + 1;
		// also expand direct subfolders that were left expanded
		for (int pos = entries.indexOf(item) + 1; pos < entries.size(); ++pos) {
			ListItem sub = (ListItem) entries.get(pos);
			if (sub.indentLevel < level ) break;
			if (sub.indentLevel == level && sub instanceof Folder.FolderItem) {
				Folder.FolderItem fi = (Folder.FolderItem) sub;
				// Only selectable direct subfolders whose stored expanded flag is set are expanded
				// again, recursively. The cast needs each such folder to be a Folder2. A row that
				// is already expanded is logged but still passed to expandFolder.
				if (fi.isSelectable() && ((Folder2) fi.getFolder()).expanded) {
					if (fi.isExpanded()) AppUtils.logWarning("Expecting not expanded: " + fi);
					expandFolder(fi);
				}
			}
		}
	}

	@Override
	public void onEntryClick(Folder.FolderItem item, View v) {
		// Any pending undo is cancelled before navigating.
		cancelPendingUndo();

		Folder folder;

		if (item instanceof Account.AccountItem) {
			Account.AccountItem ai = (Account.AccountItem) item;
			// An account row opens the account's connected child. In two-pane mode, an expanded
			// account redraws that folder's row, while a collapsed account redraws its own row,
			// which shows as selected for its folder.
			folder = ai.getFolder().findConnectedChild();
			showFolder(folder, false);
			if (twoPane){
				if (ai.isExpanded()) {
					rebindEntry(folder);
				} else {
					refreshRow(ai);
				}
			}
		} else if (item instanceof Folder.FolderItem) {
			Folder.FolderItem i = (Folder.FolderItem) item;
			folder = i.getFolder();
			// Folders flagged noMessages only toggle their subtree, and all other folders open
			// their message list.
			if (((Folder2) folder).noMessages) {
				toggleFolder(i);
			} else {
				showFolder(folder, false);
				if (twoPane) refreshRow(item);
			}
		} else super.onEntryClick(item, v);
	}

	public ActionItemBar.ItemList getOptionsMenu() {
		return optionsMenu;
	}

	public void addNewAccount(String email, String password) {
		// Email and password go as extras to the account editor. In two-pane mode it opens in the
		// detail pane; otherwise it opens in EditAccountActivity with request 2, whose result
		// onActivityResult handles.
		Bundle opts = new Bundle();
		opts.putString("email", email);
		opts.putString("password", password);

		if (twoPane) {
			EditAccountFragment f = new EditAccountFragment(this, opts);
			clearSelectedItem();
			getParentFragmentManager().beginTransaction().replace(R.id.detail_container, f).commit();
		} else {
			Intent it = new Intent(getActivity(), EditAccountFragment.EditAccountActivity.class);
			it.putExtras(opts);
			startActivityForResult(it, 2);
		}
	}

	/** Picks the colour of an account's row; it is stored at once. */
	public void showColorDialog(Account acc) {
		new ColorPickerDialog(getActivity(), color -> {
			acc.color = color;
			acc.setInt("color", color);
			rebindEntry(acc);
		}, acc.color).show();
	}

	public void editAccount(Account acc) {
		Bundle opts = new Bundle();
		opts.putLong("accId", acc.rowId);

		if (twoPane) {
			EditAccountFragment f = new EditAccountFragment(this, opts);
			clearSelectedItem();
			// The account is selected after clearSelectedItem, which would otherwise reset it, so
			// the account's own row shows as selected while it is being edited.
			selectedItem = acc;
			rebindEntry(acc);
			getParentFragmentManager().beginTransaction().replace(R.id.detail_container, f).commit();
		} else {
			Intent it = new Intent(getActivity(), EditAccountFragment.EditAccountActivity.class);
			it.putExtras(opts);
			startActivityForResult(it, 2);
		}
	}

	/**
	 * These static forwarders let the activity, the menu items and the dialogs reach the
	 * fragment's handlers.
	 */
	public static boolean isShowingAccounts(AccountListFragment f) {
		return f.hasAccountItems;
	}

	public static boolean dispatchKeyUp(AccountListFragment f, int keyCode, MessageListFragment m) {
		return f.handleKeyUp(keyCode, m);
	}

	public static boolean dispatchKeyDown(AccountListFragment f, int keyCode, MessageListFragment m) {
		return f.handleKeyDown(keyCode, m);
	}

	public static void openSettingsFromMenu(AccountListFragment f) {
		f.showSettingsDialog();
	}

	public static void clearSelectionFromMenu(AccountListFragment f) {
		f.clearSelection();
	}

	public static void setOfflineModeFromMenu(AccountListFragment f, boolean offline) {
		f.setOfflineMode(offline);
	}

	/**
	 * Builds a new list on each call, holding only accounts that are enabled and canSync. The list
	 * is empty when app.accounts is null.
	 */
	public final Collection getSelectableAccounts() {
		Collection<Account> accounts = new ArrayList<>();
		List<Account> allAccounts = app.accounts;
		if (allAccounts != null) {
			for (Account acc : allAccounts)
				if (acc.enabled && acc.canSync()) accounts.add(acc);
		}
		return accounts;
	}
	/**
	 * Hosts the fragment in a one-pane or two-pane layout chosen by twoPane, and passes key events
	 * to it.
	 */
	public static class AccountListActivity extends BaseActivity {
		@Override
		public void onCreate(Bundle state) {
			super.onCreate(state);
			twoPane = app.isLayoutLandscape();
			setContentView( twoPane ? R.layout.account_list_activity_two_pane : R.layout.account_list_activity);
			fragmentManager = getSupportFragmentManager();
			// When loadAccounts fails, no fragment is added and no permission is requested. The
			// dialog is created only on a fresh start, because the fragment manager restores an
			// existing one after recreation.
			if (!app.loadAccounts()) {
				if (state == null) {
					NoDatabaseDialog dlg = new NoDatabaseDialog();
					dlg.show(fragmentManager, "NoDb");
				}
				return;
			}
			accountListFragment = (AccountListFragment) fragmentManager.findFragmentById(R.id.account_list);
			// After recreation the fragment manager already holds the fragment, so a new one is
			// made only when none is found.
			if (accountListFragment == null) {
				accountListFragment = new AccountListFragment();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.add(R.id.account_list, accountListFragment);
				ft.commit();
			}
			requestStoragePermissions();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
		}

		@RequiresApi(23)
		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		@Override
		public void finish() {
			super.finish();
			overridePendingTransition(0, R.anim.activity_exit);
			// Each finish also checks whether the periodic self check is due.
			checkSelfCheckDue();
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			int keyCode = event.getKeyCode();
			// space goes to the key handlers instead of the focused view
			if (keyCode == KeyEvent.KEYCODE_SPACE) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) onKeyDown(keyCode, event);
				else if (event.getAction() == KeyEvent.ACTION_UP) onKeyUp(keyCode, event);
				return true;
			}

			return super.dispatchKeyEvent(event);
		}

		public AccountListFragment accountListFragment;
		public boolean twoPane;
		public FragmentManager fragmentManager;
		/**
		 * The dialog's only button finishes the activity, and its message includes the external
		 * storage state.
		 */
		public static final class NoDatabaseDialog extends BaseDialogFragment {
			@Override
			public void initDialog(AlertDialog dlg) {
				setButtons(dlg, 0, R.string.ok, 0);
				dlg.setIcon(R.drawable.app_icon);
				dlg.setTitle(R.string.app_name);
				dlg.setMessage("Databases can't be loaded.\nExternal storage state: " + Environment.getExternalStorageState());
			}

			@Override
			public void onPositive(AlertDialog dlg) {
				getActivity().finish();
			}
		}
		/**
		 * Returns null in single-pane mode, or when the detail pane holds something other than a
		 * message list. Key handling is then not forwarded.
		 */
		public final MessageListFragment getDetailFragment() {
			MessageListFragment det = null;
			if (twoPane) {
				Fragment f = fragmentManager.findFragmentById(R.id.detail_container);
				if (f instanceof MessageListFragment) det = (MessageListFragment) f;
			}
			return det;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			if (AccountListFragment.dispatchKeyUp(accountListFragment, keyCode, getDetailFragment())) return true;

			return super.onKeyUp(keyCode, event);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (AccountListFragment.dispatchKeyDown(accountListFragment, keyCode, getDetailFragment())) return true;

			return super.onKeyDown(keyCode, event);
		}

		@RequiresApi(Build.VERSION_CODES.M)
		public final void requestStoragePermissions() {
			List<String> lst = new ArrayList<>();
			// Read and write permissions are requested as a pair whenever the write permission is
			// missing. Notifications are requested only from API 33. All missing permissions go in
			// one request with code 1, and any exception is shown as a toast.
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				lst.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				lst.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				lst.add(Manifest.permission.READ_CONTACTS);
				lst.add(Manifest.permission.WRITE_CONTACTS);
			}
			if (Build.VERSION.SDK_INT >= 33) {
				if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
					lst.add(Manifest.permission.POST_NOTIFICATIONS);
				}
			}
			if (!lst.isEmpty()) try {
				String[] arr = lst.toArray(new String[0]);
				requestPermissions(arr, 1);
			} catch (Exception e) {
				app.showToast(e.getMessage());
			}
		}

		/**
		 * Shows progress while app.moveData runs. restart comes from the arguments, or is set when
		 * moveData returns true; if it is set, the activity restarts afterwards.
		 */
		public static final class DataSwitchDialog extends BaseDialogFragment {
			public ProgressBar progressBar;
			public Drawable iconDrawable;
			public int maxProgress;
			public boolean restart;
			public final BackgroundTask progressListener = new SwitchProgressListener();
			/**
			 * The empty constructor lets the framework recreate the dialog; such an instance
			 * carries no arguments.
			 */
			public DataSwitchDialog() {
			}

			public DataSwitchDialog(boolean restart) {
				Bundle args = new Bundle();
				args.putBoolean("restart", restart);
				setArguments(args);
			}

			public final class SwitchProgressListener extends BackgroundTask implements ProfiMailApp.ProgressListener, Runnable {
				public long lastUpdate = System.currentTimeMillis();
				public int progress;
				public Activity activity;
				public boolean wasOfflineMode;

				public SwitchProgressListener() {
				}

				@Override
				public void onProgress(int progress) {
					this.progress = progress;

					// throttle UI updates
					long now = System.currentTimeMillis();
					// UI updates are posted at most once per 16 ms, while progress always keeps
					// the latest value for run to read. If the last post was at 100 ms, calls at
					// 105 and 110 ms only store progress and a call at 116 ms posts again.
					if (now - lastUpdate >= 16) {
						lastUpdate = now;
						BaseApplication.mainHandler.post(this);
					}
				}

				@Override
				public void onTotal(int maxValue) {
					// The maximum is kept in the dialog so that initDialog can apply it when the
					// bar is created later.
					maxProgress = maxValue;
					if (progressBar != null) progressBar.setMax(maxValue);
				}

				@Override
				public void doInBackground2() {
					if (app.moveData(this)) restart = true;
				}

				@Override
				public void onPreExecute() {
					activity = DataSwitchDialog.this.getActivity();
					// Before the move, the current offline setting is remembered, the app is
					// forced offline and every account's tasks are cancelled.
					wasOfflineMode = app.config.offline;
					app.setOffline(true);
					for (Account acc : (List<Account>) app.accounts) acc.cancelTasks();
				}

				@Override
				public void onPostExecute() {
					// Online mode is restored only if it was on before. dismissAllowingStateLoss
					// does not fail once state is saved, and the restart uses the activity
					// captured in onPreExecute.
					if (!wasOfflineMode) app.setOffline(false);
					DataSwitchDialog.this.dismissAllowingStateLoss();
					if (restart) AppUtils.restartActivity(activity);
				}

				@Override
				public void run() {
					if (progressBar != null) {
						progressBar.setProgress(progress);
						// Drawable levels run from 0 to 10000. For example, progress 40960 gives
						// level 10.
						iconDrawable.setLevel(progress / 4096);
					}
				}
			}

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// cancel() does nothing, so a back press, which would cancel a dialog, leaves this
				// one open until the move ends.
				BaseDialogFragment.Builder dlg = new BaseDialogFragment.Builder(this) {
					@Override
					public void cancel() {
					}
				};
				initDialog(dlg);
				return dlg;
			}

			@Override
			public void initDialog(AlertDialog dlg) {
				setIconAndTitle(dlg, R.drawable.data_switch, R.string.switching_data);
				itemBar.setDisplayHomeAsUpEnabled(false);
				iconDrawable = itemBar.getIconDrawable();
				LayoutInflater inflater = dlg.getLayoutInflater();
				View v = inflater.inflate(R.layout.progress_dialog, null);
				dlg.setView(v);
				progressBar = (ProgressBar) v.findViewById(R.id.progress);
				progressBar.setMax(maxProgress);
			}

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				restart = requireArguments().getBoolean("restart");
				// The move starts as soon as the fragment is created, possibly before initDialog
				// makes the bar, which is why run and onTotal check progressBar.
				progressListener.execute2();
			}
		}

		public void showDataSwitchDialog(boolean restart) {
			(new DataSwitchDialog(restart)).show(getSupportFragmentManager(), "Data switch");
		}

		public final void checkSelfCheckDue() {
			// Two weeks are 1,209,600 seconds. A last value of now minus 1,300,000 starts a check,
			// now minus 86,400 does not, and 0 means a check has never run.
			final int now = AppUtils.currentTimeSeconds();
			SharedPreferences prefs = app.getSettingsPrefs();
			final int last = prefs.getInt("lastSelfCheckTime", 0);
			// run at most every two weeks
			if (last == 0 || (now - last) > 14 * 24 * 60 * 60) {
				AppUtils.runInBackgroundNamed(() -> runSelfCheck(prefs, now), "Self check");
			}
		}

		public final void runSelfCheck(SharedPreferences prefs, int now) {
			// The time is stored before the checks run, so a failing check is not repeated before
			// the next interval.
			prefs.edit().putInt("lastSelfCheckTime", now).apply();
			DbChecker checker = new DbChecker(app, new SelfCheckListener(this));
			checker.runChecks();
		}
	}

	private void onAddClick(View v) {
		new AddAccountAction(this).run();
	}

	public void updateAccountItem(Account acc, boolean isNew) {
		// For a new account, the row is added above the status row, the list is refreshed, the row
		// is expanded and scrolled into view, and the header is updated because it depends on
		// hasAccountItems. For an existing account, its row is collapsed.
		if (isNew) {
			hasAccountItems = true;
			Account.AccountItem item = addAccountItem(acc);
			notifyDataChanged();
			expandFolder(item);
			listView.smoothScrollToPosition(entries.size() - 1);
			if (acc.needsSync()) acc.setExpanded(true);
			updateTopHeader();
		} else {
			Folder.FolderItem fi = (Folder.FolderItem) findEntry(acc);
			if (fi != null) collapseFolder(fi);
		}
		updateEmptyState();
	}

	public final void onDeselectAllClick(View v) {
		setAllAccountsActive(false);
	}

	public final boolean onSelectAllLongClick(View v) {
		setAllAccountsActive(true);
		return true;
	}

	/**
	 * Handles shortcuts C, I, N and U. Other keys, and N when no account is found, go to the
	 * message list when there is one.
	 */
	public final boolean handleKeyDown(int keyCode, MessageListFragment forwardTo) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_C:
				showSettingsDialog();
				return true;
			case KeyEvent.KEYCODE_I:
				app.setOffline(!app.config.offline);
				return true;
			case KeyEvent.KEYCODE_N: {
					Folder.FolderItem item = (Folder.FolderItem) listView.getSelectedItem();
					// The account comes from the focused row when it belongs to an Account,
					// otherwise from the selected folder, and otherwise from the default account.
					AbstractFolder acc = item == null ? null :
							item.getFolder().getAccount() instanceof Account ? item.getFolder().getAccount() : null;
					if (acc == null) {
						if (selectedItem instanceof Folder) {
							Folder folder = (Folder) selectedItem;
							if (folder.getAccount() instanceof Account) acc = folder.getAccount();
						}
					}
					if (acc == null) acc = app.findDefaultAccount();
					if (acc != null) {
						new ComposeActivity.ComposeAction(acc, getActivity(), null, 0).run();
						return true;
					}
				}
				break;
			case KeyEvent.KEYCODE_U:
				setAllAccountsActive(false);
				return true;
		}
		return forwardTo != null && forwardTo.handleKeyDown(keyCode);
	}

	public final boolean handleKeyUp(int keyCode, MessageListFragment forwardTo) {
		// The menu key opens the message list toolbar's overflow first, and this fragment's own
		// overflow otherwise. If neither opens, the key is forwarded.
		if (keyCode == KeyEvent.KEYCODE_MENU
				&& (forwardTo != null && forwardTo.toolbar.performOverflowClick()
				|| actionBar.performOverflowClick())) return true;
		return forwardTo != null && forwardTo.handleKeyUp(keyCode);
	}

	public final void showFolder(Folder folder, boolean isFromAccount) {
		// With isFromAccount set, the folder's account is selected instead of the folder.
		Folder nodeToSelect = isFromAccount ? folder.getAccount() : folder;
		Bundle args = MessageListFragment.createArgs((Folder2) folder, isFromAccount);

		// When the folder is already selected in two-pane mode, it opens in MessageListActivity
		// instead of the pane.
		if (twoPane && selectedItem == folder) {
			openMessageList(folder, args);
			return;
		}
		clearSelectedItem();
		selectedItem = nodeToSelect;
		if (twoPane) {
			FragmentManager fm = getParentFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentById(R.id.message_pane);
			// Any message_pane fragment is removed in the same transaction that fills the detail
			// container.
			if (prev != null) ft.remove(prev);
			MessageListFragment f = new MessageListFragment(args);
			ft.replace(R.id.detail_container, f);
			ft.commit();
		} else openMessageList(folder, args);
	}

	public final void openMessageList(Folder folder, Bundle args) {
		args.putBoolean("navNoSmart", true);
		Intent it = new Intent(getActivity(), MessageListActivity.class);
		it.putExtras(args);
		startActivity(it);
	}

	public final void clearSelection() {
		showFolder(null, false);
	}

	public final void setOfflineMode(boolean offline) {
		app.setOffline(offline);
		updateToolbarSubtitle();
	}

	public final void showSettingsDialog() {
		MainSettingsFragment sd = new MainSettingsFragment();
		sd.showDialog(getParentFragmentManager());
	}

	public void reloadAccounts() {
		// The list is rebuilt from scratch and disabled accounts are skipped. hasAccountItems
		// becomes true only once a row is added, and the selection is cleared at the end.
		entries.clear();
		specialFolderItem = null;
		hasAccountItems = false;
		List<Account> allAccounts = app.accounts;
		if (allAccounts != null) {
			for (Account acc : allAccounts) {
				if (!acc.enabled) continue;
				addAccountItem(acc);
				hasAccountItems = true;
			}
		}
		updateTopHeader();
		notifyDataChanged();
		updateEmptyState();
		clearSelectedItem();
	}

	public final Account.AccountItem addAccountItem(Account acc) {
		Account.AccountItem fi = acc.new AccountItem(this);
		Folder.FolderItem si = folderStatusItem;
		// accounts go above the folder status item
		if (si == null) entries.add(fi);
		else {
			int pos = entries.indexOf(si);
			// When the status item is not in entries, the account row is appended at the end.
			if (pos == -1) pos = entries.size();
			entries.add(pos, fi);
		}
		return fi;
	}

	public final void updateTopHeader() {
		// The header row is inserted at index 0, and only while showCommonInbox is set and at
		// least one account row exists.
		if (app.config.showCommonInbox && hasAccountItems) {
			if (specialFolderItem == null) {
				specialFolderItem = app.getUnifiedFolder().new AccountsFolderItem(this);
				entries.add(0, specialFolderItem);
				notifyDataChanged();
			}
		} else if (specialFolderItem != null) {
			entries.remove(specialFolderItem);
			specialFolderItem = null;
			notifyDataChanged();
		}
	}
	public final void updateFolderStatusItem() {
		Folder2 f = app.getOutbox();
		if (f == null) return;
		// The outbox row is appended at the end while the outbox has messages and removed when it
		// is empty. When there is no outbox at all, the row is left as it is.
		boolean visible = f.getStatsObject().hasMessages();
		Folder.FolderItem i = folderStatusItem;
		if (visible) {
			if (i == null) {
				folderStatusItem = new FolderStatusItem(f, this);
				entries.add(folderStatusItem);
				notifyDataChanged();
			}
		} else {
			if (i != null) {
				entries.remove(i);
				folderStatusItem = null;
				notifyDataChanged();
			}
		}
	}

	public final void updateToolbarSubtitle() {
		if (app.config.offline) actionBar.setSubtitle(R.string.offline);
		else actionBar.setSubtitle(null);
	}

	public final void updateEmptyState() {
		// rootView is null between onDestroyView and the next onCreateView.
		if (rootView == null) return;
		boolean hasAccounts = !getSelectableAccounts().isEmpty();
		int visibility = hasAccounts ? View.VISIBLE : View.GONE;
		// The activate-all button is hidden whenever no account is enabled and able to sync.
		rootView.findViewById(R.id.activate_all).setVisibility(visibility);
	}

	/**
	 * The outbox row, with type code 2, the folder_list_item layout and the folder's name as
	 * title, and without fragment info.
	 */
	public static class FolderStatusItem extends Folder.FolderItem {
		public FolderStatusItem(Folder fn, FolderTreeFragment fragment) {
			fn.super(fragment);
		}

		@Override
		public byte getTypeCode() {return 2;}

		@Override
		public int getViewType() {return R.layout.folder_list_item;}

		@Override
		public CharSequence getTitle() {return getFolder().getName();}

		@Override
		public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
			return new FolderStatusHolder(parent);
		}

		@Override
		public ActionItemBar.ItemList getFragmentInfo(Fragment fragment) {
			return null;
		}

		public static class FolderStatusHolder extends Folder.ViewHolder {
			public FolderStatusHolder(ViewGroup parent) {
				super(parent);

				// The toggle is hidden, so this row cannot be expanded.
				toggleView.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * While online, exiting asks for confirmation; while offline, it finishes the activity at
	 * once.
	 */
	public static final class ExitItem extends Dialogs {
		public static final class ExitConfirmDialog extends Dialogs.DialogBase {
			public ExitConfirmDialog() {
			}

			public ExitConfirmDialog(Dialogs action) {
				super(action);
			}

			@Override
			public void onPause() {
				super.onPause();
				// The confirmation is dismissed whenever it pauses, so it does not come back after
				// leaving the screen.
				dismiss();
			}

			@Override
			public void onSaveInstanceState(Bundle bundle) {
				super.onSaveInstanceState(bundle);
			}

			@Override
			public void initDialog(AlertDialog dlg) {
				super.initDialog(dlg);
				dlg.setMessage(getText(R.string.exit_question));
				setButtons(dlg, R.string.yes, R.string.go_offline, 0);
			}

			@Override
			public void onPositive(AlertDialog dlg) {
				Activity a = getActivity();
				if (a != null) a.finish();
			}

			@Override
			public void onNegative(AlertDialog dlg) {
				// The negative button switches to offline mode and then finishes, just like the
				// positive one.
				setOfflineModeFromMenu( (AccountListFragment) getTargetFragment(), true);
				onPositive(dlg);
			}
		}
		@Override
		public void run() {
			if (!getApp().config.offline) {
				ExitConfirmDialog dlg = new ExitConfirmDialog(this);
				dlg.setTargetFragment(fragment, 0);
				Dialogs.showDialog(((AccountListFragment)fragment).getParentFragmentManager(), dlg);
			} else ((AccountListFragment)fragment).getActivity().finish();
		}

		public ExitItem(AccountListFragment fragment, int titleRes, int icon) {
			super(fragment, titleRes, icon);
		}
	}

	public static final class LogPreviewDialog extends Dialogs.DialogBase {
		public File logFile;

		public LogPreviewDialog(File file) {
			logFile = file;
		}

		public LogPreviewDialog() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// A PersistentDialog stays open after button clicks, so each handler closes it through
			// dismissDialog.
			PersistentDialog b = new PersistentDialog(this);
			initDialog(b);

			return b;
		}

		@Override
		public void initDialog(AlertDialog dlg) {
			super.initDialog(dlg);
			setButtons(dlg, R.string.delete, R.string.ok, 0);
			itemBar.setSubtitle("Preview logged data");

			String log = requireArguments().getString("log");

			WebView wv = new WebView(dlg.getContext());
			dlg.setView(wv);
			wv.setBackgroundColor(0xffffffff);

			// setInitialScale takes a percentage, so a scale of 2.0 gives 150.
			int initialScale = (int)(wv.getScale() * 75);
			wv.setInitialScale(initialScale);
			wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

			// The log is loaded as text/plain, so it is shown as text and not rendered as HTML.
			wv.loadDataWithBaseURL(null, log, "text/plain", "UTF-8", null);
		}

		@Override
		public void onPositive(AlertDialog dlg) {
			// Deleting the file and closing the log stream turn logging off.
			logFile.delete();
			app.closeLogStream();
			app.showToastShort("Log mode is disabled now.");
			PersistentDialog.dismissDialog((PersistentDialog)dlg);
		}

		@Override
		public void onNeutral(AlertDialog dlg) {
			Intent it = new Intent(Intent.ACTION_GET_CONTENT);
			// Asks for a directory with request 1, handled below. If no app can handle it, a toast
			// is shown and the dialog closes.
			it.setType("x-directory/normal");
			try {
				startActivityForResult(it, 1);
			} catch (Exception ex) {
				app.showToast(ex.getMessage());
				PersistentDialog.dismissDialog((PersistentDialog)dlg);
			}
		}


		@Override
		public void onNegative(AlertDialog dlg) {
			app.showToastShort("Log file was sent.");
			onPositive(dlg);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == 1) {
				Dialog dlg = getDialog();
				if (dlg != null) PersistentDialog.dismissDialog((PersistentDialog) dlg);
				if (resultCode == Activity.RESULT_OK) {
					// The file name is the picked directory path, then "log-" and the current date
					// string, with colons changed to dashes because many file systems reject
					// colons.
					String d = data.getData().getPath() + "/log-" +
							(new Date()).toString().replace(':', '-') + ".txt";
					OutputStream os;
					File lf = app.getLogFile();
					// try-with-resources closes the input, the finally block closes the output,
					// and an IOException is shown as a toast.
					try (FileInputStream is = new FileInputStream(lf)) {
						os = new FileOutputStream(d);
						try {
							AppUtils.copyStream(is, os);
						} finally {
							os.close();
						}
						app.showToastShort("Log saved to " + d);
					} catch (IOException e) {
						app.showToast(e.getMessage());
					}
				}
			} else super.onActivityResult(requestCode, resultCode, data);
		}

		// dialog that stays open on button clicks until closed explicitly
		public static final class PersistentDialog extends BaseDialogFragment.Builder {
			public PersistentDialog(BaseDialogFragment ctx) {
				super(ctx);
			}

			public final void dismissNow() {
				super.dismiss();
			}

			public static void dismissDialog(PersistentDialog dlg) {
				dlg.dismissNow();
			}

			/**
			 * A plain dismiss does nothing, and only dismissNow closes the dialog.
			 */
			@Override
			public void dismiss() {
			}
		}
	}
	public final class OptionsMenu extends ActionItemBar.SubmenuItem {
		final AccountListFragment fragment = AccountListFragment.this;

		public OptionsMenu() {
			super(R.string.menu, R.drawable.menu);
		}

		/**
		 * The submenu is rebuilt on each opening, so its entries follow the current state.
		 */
		@Override
		public ActionItemBar.ItemList getSubmenu() {
			AccountListFragment fragment = AccountListFragment.this;
			final ActionItemBar.ItemList m = new ActionItemBar.ItemList();
			m.add(new AddAccountAction(fragment));
			m.add(new ActionItemBar.RunnableItem(R.string.settings, R.drawable.settings) {
				@Override
				public void run() {
					openSettingsFromMenu(AccountListFragment.this);
				}
			});

			// Clear selection is offered only while account rows are shown.
			if (isShowingAccounts(AccountListFragment.this)) {
				m.add(new ActionItemBar.RunnableItem(R.string.clear_selection, R.drawable.clear_selection) {
					@Override
					public void run() { clearSelectionFromMenu(AccountListFragment.this); }
				});
			}

			m.add(new ImportMenu(this, R.string.import_export, R.drawable.import_export));
			m.add(new AccountListAction(fragment));

			// The self-check entry appears only in debug builds.
			if (app.isDebugBuild()) {
				m.add(new Dialogs(fragment, "Self-check", R.drawable.debug) {
					@Override
					public void run() {
						SelfCheckFragment dlg = new SelfCheckFragment();
						Dialogs.showDialog(fragment.getFragmentManager(), dlg);
					}
				});
			}

			ActionItemBar.CheckableItem offlineItem = new ActionItemBar.CheckableItem(R.string.online, R.drawable.online) {
				@Override
				public void onCheckedChanged(boolean value) {
					setOfflineModeFromMenu(AccountListFragment.this, !checked);
				}
			};
			// Checked means online, so a change sets offline mode to the opposite of checked.
			offlineItem.checked = !app.config.offline;
			m.add(offlineItem);
			// The log viewer is offered only while the log is open and its file is non-empty.
			if (app.isLogFileOpen()) {
				final File logFile = app.getLogFile();
				if (logFile.exists() && logFile.length() > 0) {

					m.add(new Dialogs(AccountListFragment.this, "View log file", R.drawable.debug) {
						@Override
						public void run() {
							try (FileInputStream is = new FileInputStream(logFile)) {
								int length = (int) logFile.length();
								final int MAX_SIZE = 1024 * 1024;
								final int KEEP_SIZE = 512 * 1024;
								StringBuilder sb = new StringBuilder(MAX_SIZE + 50);
								sb.append("Network log:\n\n");
								// of a large log only the head and the tail are shown
								if (length >= MAX_SIZE) {
									sb.append(Utils.readString(new LimitedInputStream(is, KEEP_SIZE)));
									sb.append("\n\n[trucnated...]\n\n");
									is.skip(length - MAX_SIZE);
								}
								sb.append(Utils.readString(is));

								LogPreviewDialog dlg = new LogPreviewDialog(logFile);
								dlg.setTitleText("Log file preview");
								dlg.setIconRes(iconRes);
								// The text travels as the "log" argument, which initDialog reads.
								dlg.putCharSequenceArg("log", sb.toString());

								dlg.show(AccountListFragment.this.getFragmentManager(), "Log preview");
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
			m.add(new AboutAction(fragment));
			m.add(new ExitItem(AccountListFragment.this, R.string.exit, R.drawable.exit));
			return m;
		}
	}

	/**
	 * The header row kept at index 0, or null when it is not shown.
	 */
	public Folder.FolderItem specialFolderItem;
	/**
	 * inTransaction is true only during expandSubtree, and hasAccountItems is true once at least
	 * one account row is listed.
	 */
	public boolean inTransaction, hasAccountItems;

	/**
	 * The highlighted Folder or Account, or null, compared by reference.
	 */
	public Object selectedItem;
	public ViewGroup rootView;
	public ActionItemBar.ItemList optionsMenu;
	public ToolbarPopup actionBar;
	/**
	 * The outbox row kept at the end of entries, or null while it is hidden.
	 */
	public Folder.FolderItem folderStatusItem;
	public boolean twoPane;

}
