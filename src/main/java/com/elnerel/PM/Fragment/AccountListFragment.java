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
import com.elnerel.PM.CoreObjects.AccountBase;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.FolderNode;
import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.ProfiMailApp;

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
import unnamed.ActionBarView;
import unnamed.AddAccountAction;
import unnamed.AlertDialogFragment;
import unnamed.AnimIds;
import unnamed.BackgroundTask;
import unnamed.BaseActivity;
import unnamed.BaseDialogFragment;
import unnamed.DimenIds;
import unnamed.DrawableIds;
import unnamed.FileCopyService;
import unnamed.FragmentAction;
import unnamed.LayoutIds;
import unnamed.LimitedInputStream;
import unnamed.ListItem;
import unnamed.Log;
import unnamed.MainThread;
import unnamed.MenuModel;
import unnamed.NotificationIds;
import unnamed.SelfCheck;
import unnamed.SelfCheckDialog;
import unnamed.SettingsDialog;
import unnamed.StringIds;
import unnamed.ThreadUtil;
import unnamed.TreeListFragment;
import unnamed.cy;
import unnamed.px;

public final class AccountListFragment extends TreeListFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		twoPane = app.isLayoutLandscape();
		rootView = (ViewGroup) inflater.inflate(LayoutIds.account_list, container, false);
		return rootView;
	}

	/**
	 * The highlight is drawn only in two-pane mode, comparing nodes by identity. A collapsed
	 * account row is highlighted while any of its folders is selected.
	 */
	@Override
	public void onBindViewHolder(ListItem.ViewHolder holder) {
		super.onBindViewHolder(holder);
		boolean selected = false;
		if (twoPane) {
			FolderNode n = ((FolderNode.NodeItem) holder.item).getNode();
			selected = selectedItem == n;
			// a collapsed account row also shows as selected while one of its folders is selected
			if (!selected && holder.item instanceof Account.AccountItem) {
				Account.AccountItem a = (Account.AccountItem) holder.item;
				if (!a.isExpanded()) {
					selected = selectedItem instanceof Folder && ((Folder) selectedItem).getAccount() == a.getNode();
				}
			}
		}
		((FolderNode.NodeViewHolder) holder).activeIndicator.setVisibility(selected ? View.VISIBLE : View.GONE);
		ListFragmentBase.onActivatedChanged(holder, selected);
	}

	/**
	 * Releases the view and action bar references. updateEmptyState returns early on a null
	 * rootView.
	 */
	@Override
	public void F0() {
		super.F0();
		rootView = null;
		actionBar.destroy();
		actionBar = null;
	}

	@Override
	public void onItemExpandedChanged(TreeNode.TreeItem item) {
		super.onItemExpandedChanged(item);
		if (item instanceof Folder.FolderItem) ((Folder.FolderItem) item).getNode().setExpanded(item.isExpanded());
	}

	/**
	 * Expanding runs inside one database transaction. The inTransaction flag lets onItemCollapsed
	 * and expandChildItems write each folder's expanded flag only while a user expansion is in
	 * progress.
	 */
	@Override
	public void onItemExpand(TreeNode.TreeItem item) {
		inTransaction = true;
		SQLiteDatabase db = app.getDatabase();
		db.beginTransaction();
		try {
			super.onItemExpand(item);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		inTransaction = false;
	}

	/**
	 * Restores the two-pane selection. An "activeFolder" extra is used first and removed so it
	 * applies only once. Otherwise the default account's inbox is selected. A selected folder is
	 * reopened in the detail pane if that pane holds no message list. In single-pane mode the
	 * selection is dropped.
	 */
	@Override
	public void V0() {
		super.V0();

		if (selectedItem == null && twoPane) {
			Intent it = p().getIntent();
			Bundle opts = it.getExtras();
			if (opts != null) {
				long folderId = opts.getLong("activeFolder");
				if (folderId != 0) {
					it.removeExtra("activeFolder");
					Folder folder = app.findFolderById(folderId);
					if (folder != null) selectedItem = folder;
				}
			}
			if (selectedItem == null) {
				AccountBase acc = app.findDefaultAccount();
				if (acc != null) selectedItem = acc.getInbox();
			}
		}
		if (selectedItem instanceof Folder) {
			Fragment f = N().i0(NotificationIds.detail_container);
			if (twoPane) {
				if (!(f instanceof MessageListFragment)) {
					Folder folder = (Folder) selectedItem;
					// The selection must be cleared first. Otherwise showFolder sees the same
					// folder selected and opens the message list activity instead of the detail
					// pane.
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
		view.findViewById(NotificationIds.add_account).setOnClickListener(this::onAddClick);
		optionsMenu = new MenuModel.ItemList(new MenuModel.Entry[]{new OptionsMenu()});

		(actionBar = new ActionBarView(p(), new MenuModel.Callback() {
		})).setMenu(optionsMenu);

		actionBar.setIcon(DrawableIds.app_icon);
		actionBar.setTitle(StringIds.app_name);
		updateToolbarSubtitle();
		View vw = view.findViewById(NotificationIds.activate_all);
		vw.setOnClickListener(this::onDeselectAllClick);
		vw.setOnLongClickListener(this::onSelectAllLongClick);
	}

	/**
	 * Mail is checked at start only on first creation, not when the fragment is restored from
	 * saved state.
	 */
	@Override
	public void y0(Bundle savedInstanceState) {
		super.y0(savedInstanceState);
		twoPane = app.isLayoutLandscape();
		L1(true);
		H1(true);
		app.loadAccounts();
		reloadAccounts();
		if (savedInstanceState == null && app.settings.checkOnStart) setAllAccountsActive(false);
		app.isDebugBuild();
	}

	/**
	 * When no connection is recorded, the network state is rechecked before asking whether refresh
	 * is allowed. If refresh is not allowed, nothing is checked and a toast is shown.
	 */
	public final void setAllAccountsActive(boolean isActive) {
		if (!app.isNetworkConnected()) app.checkNetworkChanged();
		if (!app.isRefreshEnabled()) {
			app.showToastResource(StringIds.cannot_refresh);
			return;
		}
		for (Account acc : (Collection<Account>) getSelectableAccounts()) acc.checkMail(isActive);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The spacer footer is added only once, before the first adapter is set. It is not
		// selectable and has no divider.
		if (listView.getAdapter() == null) {
			View footer = new View(rootView.getContext());

			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					T().getDimensionPixelSize(DimenIds.list_footer_height));
			footer.setLayoutParams(lp);
			listView.addFooterView(footer, null, false);
			listView.setFooterDividersEnabled(false);
		}
		super.setAdapter(adapter);
	}

	/**
	 * Removes the highlight and, in two-pane mode, the detail fragment. A selected inbox is shown
	 * on its collapsed account row, so that row is redrawn too.
	 */
	public void clearSelectedItem() {
		Object sel = selectedItem;
		if (sel != null) {
			selectedItem = null;
			refreshObjectView(sel);
			if (twoPane) {
				px fm = N();
				Fragment f = fm.i0(NotificationIds.detail_container);
				if (f != null) fm.p().m(f).g();

				if (sel instanceof Folder) {
					Folder folder = (Folder) sel;
					if (folder.isInbox()) {
						FolderNode n = folder.getAccount();
						Account.AccountItem item = (Account.AccountItem) findItem(n);
						if (item != null && !item.isExpanded()) refreshItemView(item);
					}
				}
			}
		}
	}
	/**
	 * Request 1 is the zip chooser from ImportMenu, 2 the account editor activity, and 3 always
	 * restarts the app.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 2:
				if (resultCode == Activity.RESULT_OK && data != null) {
					long id = data.getLongExtra("dbId", 0);
					updateAccountItem(app.findAccountById(id),data.getBooleanExtra("new", false));
				}
				break;
			case 3:
				Log.restartApp(p());
				break;
			case 1: {
				if (resultCode == Activity.RESULT_OK && data != null) {
					FileCopyService copyService = new FileCopyService(data.getData());

					cy ft = N().p();
					ft.e(copyService, null);
					ft.h();
				}
			} break;
		}
	}

	@Override
	public void onEvent(int ev, Object params) {
		switch (ev) {
			case 2:
				if (params == app.getStatusFolder()) updateFolderStatusItem();
				break;
			case 3:
			case 4: {
				FolderNode.NodeItem item = (FolderNode.NodeItem) findItem(((Folder)params).parent);
				if (item != null) updateItem(item);
			} break;
			case 5:
			case 7:
				refreshObjectView(params);
				break;
			// The folder row is updated, then the count status is shown on its top-level ancestor
			// row.
			case 6: {
				Pair<?, ?> p = (Pair<?, ?>) params;
				TreeNode.TreeItem fi = (FolderNode.NodeItem) findItem(p.second);
				if (fi == null) break;
				updateItem(fi);
				while (fi.parent != null) fi = fi.parent;
				updateItemStatus(fi, ((Folder) p.first).getCountInfo(true));
			} break;
			case 15:
			case 16:
			case 17:
			case 18:
				if (params instanceof FolderNode) onNodeChanged(params, ev);
				break;
		}
		// The base class receives every event, including those handled above.
		super.onEvent(ev, params);
	}

	/**
	 * A long click on an account row rebuilds the whole list.
	 */
	@Override
	public void onItemLongClick(FolderNode.NodeItem item) {
		if (item instanceof Account.AccountItem) reloadAccounts();
		else super.onItemLongClick(item);
	}

	/**
	 * An alert is shown first. Otherwise a busy node is stopped, and an idle one is refreshed.
	 */
	@Override
	public void onItemCheckClick(FolderNode.NodeItem item, View view) {
		FolderNode n = item.getNode();
		if (n.hasAlert()) n.showAlert(n.getAlert());
		else if (n.isBusy()) n.stop();
		else n.refresh(true );
	}

	@Override
	public void onItemCollapsed(TreeNode.TreeItem item) {
		super.onItemCollapsed(item);
		if (inTransaction && item instanceof Folder.FolderItem) ((Folder.FolderItem) item).getNode().setExpanded(false );
	}

	/**
	 * Restores expansion state. Rows below the item are scanned only while they are deeper than
	 * it. Direct subfolders whose node is flagged expanded are expanded recursively. For example,
	 * with the item at level 1, its level-2 children are checked. The level-3 rows the recursion
	 * inserts are skipped, and the scan stops at the next level-1 row.
	 */
	@Override
	public void expandChildItems(TreeNode.TreeItem item) {
		super.expandChildItems(item);
		if (inTransaction && item instanceof Folder.FolderItem) ((Folder.FolderItem)item).getNode().setExpanded(true );
		int level = item.level + 1;
		// also expand direct subfolders that were left expanded
		for (int pos = items.indexOf(item) + 1; pos < items.size(); ++pos) {
			ListItem sub = (ListItem) items.get(pos);
			if (sub.level < level ) break;
			if (sub.level == level && sub instanceof Folder.FolderItem) {
				Folder.FolderItem fi = (Folder.FolderItem) sub;
				if (fi.isExpandable() && fi.getNode().expanded) {
					if (fi.isExpanded()) Log.warn("Expecting not expanded: " + fi);
					expandChildItems(fi);
				}
			}
		}
	}

	/**
	 * An account row opens its inbox. The highlight then belongs to the inbox row if the account
	 * is expanded, or to the account row if collapsed. Container-only folders just toggle
	 * expansion.
	 */
	@Override
	public void onItemClick(FolderNode.NodeItem item, View v) {
		if (actionMode != null) actionMode.finish();

		Folder folder;

		if (item instanceof Account.AccountItem) {
			Account.AccountItem ai = (Account.AccountItem) item;
			folder = ai.getNode().getInbox();
			showFolder(folder, false);
			if (twoPane){
				if (ai.isExpanded()) {
					refreshObjectView(folder);
				} else {
					refreshItemView(ai);
				}
			}
		} else if (item instanceof Folder.FolderItem) {
			Folder.FolderItem i = (Folder.FolderItem) item;
			folder = i.getNode();
			if (folder.containerOnly) {
				onItemExpandedChanged(i);
			} else {
				showFolder(folder, false);
				if (twoPane) refreshItemView(item);
			}
		} else super.onItemClick(item, v);
	}

	public MenuModel.ItemList getOptionsMenu() {
		return optionsMenu;
	}

	/**
	 * In two-pane mode the editor goes into the detail pane. Otherwise it is started with request
	 * 2, which updateAccountItem handles.
	 */
	public void addNewAccount(String email, String password) {
		Bundle opts = new Bundle();
		opts.putString("email", email);
		opts.putString("password", password);

		if (twoPane) {
			EditAccountFragment f = new EditAccountFragment(this, opts);
			clearSelectedItem();
			N().p().n(NotificationIds.detail_container, f).g();
		} else {
			Intent it = new Intent(p(), EditAccountFragment.EditAccountActivity.class);
			it.putExtras(opts);
			startActivityForResult(it, 2);
		}
	}

	public void editAccount(Account acc) {
		Bundle opts = new Bundle();
		opts.putLong("accId", acc.id);

		// The edited account is selected so its row is highlighted while the editor is open.
		if (twoPane) {
			EditAccountFragment f = new EditAccountFragment(this, opts);
			clearSelectedItem();
			selectedItem = acc;
			refreshObjectView(acc);
			N().p().n(NotificationIds.detail_container, f).g();
		} else {
			Intent it = new Intent(p(), EditAccountFragment.EditAccountActivity.class);
			it.putExtras(opts);
			startActivityForResult(it, 2);
		}
	}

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
	 * Only enabled accounts that can check mail are returned. The result is empty when no accounts
	 * are loaded.
	 */
	public final Collection getSelectableAccounts() {
		Collection<Account> accounts = new ArrayList<>();
		List<Account> allAccounts = app.accounts;
		if (allAccounts != null) {
			for (Account acc : allAccounts)
				if (acc.enabled && acc.canCheckMail()) accounts.add(acc);
		}
		return accounts;
	}
	/**
	 * In two-pane mode the activity holds the list and a detail container.
	 */
	public static class AccountListActivity extends BaseActivity {
		@Override
		public void onCreate(Bundle state) {
			super.onCreate(state);
			twoPane = app.isLayoutLandscape();
			setContentView( twoPane ? LayoutIds.account_list_activity_two_pane : LayoutIds.account_list_activity);
			fragmentManager = R();
			// When the databases cannot be loaded, the list fragment is never added. The dialog is
			// shown only on first creation, because a restored fragment manager brings it back
			// itself.
			if (!app.loadAccounts()) {
				if (state == null) {
					NoDatabaseDialog dlg = new NoDatabaseDialog();
					dlg.i2(fragmentManager, "NoDb");
				}
				return;
			}
			accountListFragment = (AccountListFragment) fragmentManager.i0(NotificationIds.account_list);
			// A fragment restored by the fragment manager is reused, not added again.
			if (accountListFragment == null) {
				accountListFragment = new AccountListFragment();
				cy ft = fragmentManager.p();
				ft.b(NotificationIds.account_list, accountListFragment);
				ft.g();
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
			overridePendingTransition(0, AnimIds.activity_exit);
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
		public px fragmentManager;
		public static final class NoDatabaseDialog extends AlertDialogFragment {
			@Override
			public void buildDialog(AlertDialog dlg) {
				setButtons(dlg, 0, StringIds.ok, 0);
				dlg.setIcon(DrawableIds.app_icon);
				dlg.setTitle(StringIds.app_name);
				dlg.setMessage("Databases can't be loaded.\nExternal storage state: " + Environment.getExternalStorageState());
			}

			@Override
			public void onPositive(AlertDialog dlg) {
				p().finish();
			}
		}
		/**
		 * Returns null in single-pane mode or when the detail pane holds no message list.
		 */
		public final MessageListFragment getDetailFragment() {
			MessageListFragment det = null;
			if (twoPane) {
				Fragment f = fragmentManager.i0(NotificationIds.detail_container);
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

		/**
		 * Missing permissions are requested in read/write pairs, in one request with code 1.
		 * Notification permission is asked only on API 33 and later. Nothing is requested when all
		 * are granted.
		 */
		@RequiresApi(Build.VERSION_CODES.M)
		public final void requestStoragePermissions() {
			List<String> lst = new ArrayList<>();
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

		public static final class DataSwitchDialog extends AlertDialogFragment {
			public ProgressBar progressBar;
			public Drawable iconDrawable;
			public int maxProgress;
			public boolean restart;
			public final BackgroundTask progressListener = new SwitchProgressListener();
			/**
			 * An empty constructor lets the framework re-create the dialog.
			 */
			public DataSwitchDialog() {
			}

			public DataSwitchDialog(boolean restart) {
				Bundle args = new Bundle();
				args.putBoolean("restart", restart);
				F1(args);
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
					if (now - lastUpdate >= 16) {
						lastUpdate = now;
						MainThread.handler.post(this);
					}
				}

				@Override
				public void onMaxChanged(int maxValue) {
					maxProgress = maxValue;
					if (progressBar != null) progressBar.setMax(maxValue);
				}

				@Override
				public void onSwitchStarted() {
					if (app.switchData(this)) restart = true;
				}

				@Override
				public void onStart() {
					activity = DataSwitchDialog.this.p();
					wasOfflineMode = app.settings.offline;
					app.setOffline(true);
					for (Account acc : (List<Account>) app.accounts) acc.stop();
				}

				@Override
				public void onFinished() {
					if (!wasOfflineMode) app.setOffline(false);
					DataSwitchDialog.this.X1();
					if (restart) Log.restartApp(activity);
				}

				@Override
				public void run() {
					if (progressBar != null) {
						progressBar.setProgress(progress);
						iconDrawable.setLevel(progress / 4096);
					}
				}
			}

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// cancel() does nothing, so the dialog cannot be cancelled while the switch runs.
				AlertDialogFragment.FragmentAlertDialog dlg = new AlertDialogFragment.FragmentAlertDialog(this) {
					@Override
					public void cancel() {
					}
				};
				buildDialog(dlg);
				return dlg;
			}

			@Override
			public void buildDialog(AlertDialog dlg) {
				setIconAndTitle(dlg, DrawableIds.data_switch, StringIds.switching_data);
				actionBar.setDisplayHomeAsUpEnabled(false);
				iconDrawable = actionBar.getIconDrawable();
				LayoutInflater inflater = dlg.getLayoutInflater();
				View v = inflater.inflate(LayoutIds.progress_dialog, null);
				dlg.setView(v);
				progressBar = (ProgressBar) v.findViewById(NotificationIds.progress);
				progressBar.setMax(maxProgress);
			}

			@Override
			public void y0(Bundle savedInstanceState) {
				super.y0(savedInstanceState);
				// The restart flag is read before the task starts, because onSwitchStarted may set
				// it.
				restart = t().getBoolean("restart");
				progressListener.execute();
			}
		}

		public void showDataSwitchDialog(boolean restart) {
			(new DataSwitchDialog(restart)).i2(R(), "Data switch");
		}

		/**
		 * 14 * 24 * 60 * 60 = 1,209,600 seconds. A stored time of 0 means the check never ran.
		 */
		public final void checkSelfCheckDue() {
			final int now = Log.nowSeconds();
			SharedPreferences prefs = app.getSettingsPrefs();
			final int last = prefs.getInt("lastSelfCheckTime", 0);
			// run at most every two weeks
			if (last == 0 || (now - last) > 14 * 24 * 60 * 60) {
				Log.runThread(() -> runSelfCheck(prefs, now), "Self check");
			}
		}

		public final void runSelfCheck(SharedPreferences prefs, int now) {
			// The time is saved before the check starts, so a failing check waits for the next
			// interval.
			prefs.edit().putInt("lastSelfCheckTime", now).apply();
			SelfCheck checker = new SelfCheck(app, new SelfCheckListener(this));
			checker.start();
		}
	}

	private void onAddClick(View v) {
		new AddAccountAction(this).run();
	}

	/**
	 * A new account row is appended, expanded and scrolled to, and its initial sync is started if
	 * needed. For an existing account, its row is collapsed.
	 */
	public void updateAccountItem(Account acc, boolean isNew) {
		if (isNew) {
			hasAccountItems = true;
			Account.AccountItem item = addAccountItem(acc);
			notifyDataChanged();
			expandChildItems(item);
			listView.smoothScrollToPosition(items.size() - 1);
			if (acc.needsInitialSync()) acc.startInitialSync();
			updateTopHeader();
		} else {
			FolderNode.NodeItem fi = (FolderNode.NodeItem) findItem(acc);
			if (fi != null) onItemCollapsed(fi);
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

	public final boolean handleKeyDown(int keyCode, MessageListFragment forwardTo) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_C:
				showSettingsDialog();
				return true;
			case KeyEvent.KEYCODE_I:
				app.setOffline(!app.settings.offline);
				return true;
			case KeyEvent.KEYCODE_N: {
					FolderNode.NodeItem item = (FolderNode.NodeItem) listView.getSelectedItem();
					AccountBase acc = item == null ? null :
							item.getNode().getAccount() instanceof Account ? item.getNode().getAccount() : null;
					if (acc == null) {
						if (selectedItem instanceof Folder) {
							Folder folder = (Folder) selectedItem;
							if (folder.getAccount() instanceof Account) acc = folder.getAccount();
						}
					}
					if (acc == null) acc = app.findDefaultAccount();
					if (acc != null) {
						new ComposeActivity.SendAction(acc, p(), null, 0).run();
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

	/**
	 * The menu key opens the detail pane's menu first and falls back to this fragment's own menu.
	 */
	public final boolean handleKeyUp(int keyCode, MessageListFragment forwardTo) {
		if (keyCode == KeyEvent.KEYCODE_MENU
				&& (forwardTo != null && forwardTo.actionBar.onMenuKey()
				|| actionBar.onMenuKey())) return true;
		return forwardTo != null && forwardTo.handleKeyUp(keyCode);
	}

	/**
	 * With isFromAccount the account node is selected instead of the folder. Clicking the already
	 * selected folder in two-pane mode opens the full message list activity. Otherwise the message
	 * pane is replaced.
	 */
	public final void showFolder(Folder folder, boolean isFromAccount) {
		FolderNode nodeToSelect = isFromAccount ? folder.getAccount() : folder;
		Bundle args = MessageListFragment.createArgs(folder, isFromAccount);

		if (twoPane && selectedItem == folder) {
			openMessageList(folder, args);
			return;
		}
		clearSelectedItem();
		selectedItem = nodeToSelect;
		if (twoPane) {
			px fm = N();
			cy ft = fm.p();
			Fragment prev = fm.i0(NotificationIds.message_pane);
			if (prev != null) ft.m(prev);
			MessageListFragment f = new MessageListFragment(args);
			ft.n(NotificationIds.detail_container, f);
			ft.g();
		} else openMessageList(folder, args);
	}

	/**
	 * Every message list opened from here carries the "navNoSmart" flag.
	 */
	public final void openMessageList(Folder folder, Bundle args) {
		args.putBoolean("navNoSmart", true);
		Intent it = new Intent(p(), MessageListActivity.class);
		it.putExtras(args);
		O1(it);
	}

	public final void clearSelection() {
		showFolder(null, false);
	}

	public final void setOfflineMode(boolean offline) {
		app.setOffline(offline);
		updateToolbarSubtitle();
	}

	public final void showSettingsDialog() {
		SettingsDialog sd = new SettingsDialog();
		sd.show(N());
	}

	/**
	 * Rebuilds the rows from enabled accounts only. The unified row is dropped here and re-added
	 * by updateTopHeader if it applies.
	 */
	public void reloadAccounts() {
		items.clear();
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

	/**
	 * New account rows go just above the folder status item, or at the end when there is none.
	 */
	public final Account.AccountItem addAccountItem(Account acc) {
		Account.AccountItem fi = acc.new AccountItem(this);
		Folder.FolderItem si = folderStatusItem;
		// accounts go above the folder status item
		if (si == null) items.add(fi);
		else {
			int pos = items.indexOf(si);
			// reloadAccounts clears items but keeps folderStatusItem, so the item may not be in
			// the list. The row is then appended.
			if (pos == -1) pos = items.size();
			items.add(pos, fi);
		}
		return fi;
	}

	/**
	 * The unified folder row stays at index 0, only while the setting is on and at least one
	 * account row exists.
	 */
	public final void updateTopHeader() {
		if (app.settings.showUnified && hasAccountItems) {
			if (specialFolderItem == null) {
				specialFolderItem = app.getUnifiedFolder().new UnifiedFolderItem(this);
				items.add(0, specialFolderItem);
				notifyDataChanged();
			}
		} else if (specialFolderItem != null) {
			items.remove(specialFolderItem);
			specialFolderItem = null;
			notifyDataChanged();
		}
	}
	/**
	 * The status row is appended while the status folder is active and removed when it is not.
	 * Without a status folder nothing changes.
	 */
	public final void updateFolderStatusItem() {
		Folder f = app.getStatusFolder();
		if (f == null) return;
		boolean visible = f.getStatus().isActive();
		Folder.FolderItem i = folderStatusItem;
		if (visible) {
			if (i == null) {
				folderStatusItem = new FolderStatusItem(f, this);
				items.add(folderStatusItem);
				notifyDataChanged();
			}
		} else {
			if (i != null) {
				items.remove(i);
				folderStatusItem = null;
				notifyDataChanged();
			}
		}
	}

	public final void updateToolbarSubtitle() {
		if (app.settings.offline) actionBar.setSubtitle(StringIds.offline);
		else actionBar.setSubtitle(null);
	}

	/**
	 * rootView is null once the view is gone. The activate-all button is hidden when no account
	 * can check mail.
	 */
	public final void updateEmptyState() {
		if (rootView == null) return;
		boolean hasAccounts = !getSelectableAccounts().isEmpty();
		int visibility = hasAccounts ? View.VISIBLE : View.GONE;
		rootView.findViewById(NotificationIds.activate_all).setVisibility(visibility);
	}

	/**
	 * Status row with view type 2, no context menu and a hidden expand arrow.
	 */
	public static class FolderStatusItem extends Folder.FolderItem {
		public FolderStatusItem(Folder fn, TreeListFragment fragment) {
			fn.super(fragment);
		}

		@Override
		public byte getViewType() {return 2;}

		@Override
		public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
			return new FolderStatusHolder(parent);
		}

		@Override
		public MenuModel.ItemList createMenu(Fragment fragment) {
			return null;
		}

		public static class FolderStatusHolder extends Folder.FolderViewHolder {
			public FolderStatusHolder(ViewGroup parent) {
				super(parent);

				expandView.setVisibility(View.GONE);
			}
		}
	}


	public static final class ExitItem extends FragmentAction {
		public static final class ExitConfirmDialog extends FragmentAction.ActionDialog {
			public ExitConfirmDialog() {
			}

			public ExitConfirmDialog(FragmentAction action) {
				super(action);
			}

			@Override
			public void O0() {
				super.O0();
				W1();
			}

			@Override
			public void U0(Bundle bundle) {
				super.U0(bundle);
			}

			@Override
			public void buildDialog(AlertDialog dlg) {
				super.buildDialog(dlg);
				dlg.setMessage(f0(StringIds.exit_question));
				setButtons(dlg, StringIds.yes, StringIds.go_offline, 0);
			}

			@Override
			public void onPositive(AlertDialog dlg) {
				Activity a = p();
				if (a != null) a.finish();
			}

			@Override
			public void onNegative(AlertDialog dlg) {
				setOfflineModeFromMenu( (AccountListFragment) c0(), true);
				onPositive(dlg);
			}
		}
		/**
		 * When online, asks first; its second button goes offline before exiting. When already
		 * offline, exits at once.
		 */
		@Override
		public void run() {
			if (!getApp().settings.offline) {
				ExitConfirmDialog dlg = new ExitConfirmDialog(this);
				dlg.setTargetFragment(fragment, 0);
				FragmentAction.showDialog(((AccountListFragment)fragment).N(), dlg);
			} else ((AccountListFragment)fragment).p().finish();
		}

		public ExitItem(AccountListFragment fragment, int titleRes, int icon) {
			super(fragment, titleRes, icon);
		}
	}

	public static final class LogPreviewDialog extends FragmentAction.ActionDialog {
		public File logFile;

		public LogPreviewDialog(File file) {
			logFile = file;
		}

		public LogPreviewDialog() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			PersistentDialog b = new PersistentDialog(this);
			buildDialog(b);

			return b;
		}

		@Override
		public void buildDialog(AlertDialog dlg) {
			super.buildDialog(dlg);
			setButtons(dlg, StringIds.delete, StringIds.ok, 0);
			actionBar.setSubtitle("Preview logged data");

			String log = t().getString("log");

			WebView wv = new WebView(dlg.getContext());
			dlg.setView(wv);
			wv.setBackgroundColor(0xffffffff);

			// The text is shown at 75% of the WebView's current scale.
			int initialScale = (int)(wv.getScale() * 75);
			wv.setInitialScale(initialScale);
			wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

			wv.loadDataWithBaseURL(null, log, "text/plain", "UTF-8", null);
		}

		/**
		 * Deletes the log and closes the log stream.
		 */
		@Override
		public void onPositive(AlertDialog dlg) {
			logFile.delete();
			app.closeLogStream();
			app.showToastShort("Log mode is disabled now.");
			PersistentDialog.dismissDialog((PersistentDialog)dlg);
		}

		/**
		 * Lets the user pick a directory; the result comes back with request 1.
		 */
		@Override
		public void onNeutral(AlertDialog dlg) {
			Intent it = new Intent(Intent.ACTION_GET_CONTENT);
			it.setType("x-directory/normal");
			try {
				startActivityForResult(it, 1);
			} catch (Exception ex) {
				app.showToast(ex.getMessage());
				PersistentDialog.dismissDialog((PersistentDialog)dlg);
			}
		}


		/**
		 * After the toast it also deletes the log, like the positive button.
		 */
		@Override
		public void onNegative(AlertDialog dlg) {
			app.showToastShort("Log file was sent.");
			onPositive(dlg);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == 1) {
				Dialog dlg = Z1();
				if (dlg != null) PersistentDialog.dismissDialog((PersistentDialog) dlg);
				if (resultCode == Activity.RESULT_OK) {
					// Colons in the date are replaced with '-' to keep the file name usable.
					String d = data.getData().getPath() + "/log-" +
							(new Date()).toString().replace(':', '-') + ".txt";
					OutputStream os;
					File lf = app.getLogFile();
					try {
						FileInputStream is = new FileInputStream(lf);
						os = new FileOutputStream(d);
						Log.copyStream(is, os);
						os.close();
						app.showToastShort("Log saved to " + d);
					} catch (IOException e) {
						app.showToast(e.getMessage());
					}
				}
			} else super.onActivityResult(requestCode, resultCode, data);
		}

		// dialog that stays open on button clicks until closed explicitly
		public static final class PersistentDialog extends AlertDialogFragment.FragmentAlertDialog {
			public PersistentDialog(BaseDialogFragment ctx) {
				super(ctx);
			}

			public final void dismissNow() {
				super.dismiss();
			}

			public static void dismissDialog(PersistentDialog dlg) {
				dlg.dismissNow();
			}

			@Override
			public void dismiss() {
			}
		}
	}
	public final class OptionsMenu extends MenuModel.SubMenu {
		final AccountListFragment fragment = AccountListFragment.this;

		public OptionsMenu() {
			super(StringIds.menu, DrawableIds.menu);
		}

		@Override
		public MenuModel.ItemList buildMenu() {
			AccountListFragment fragment = AccountListFragment.this;
			final MenuModel.ItemList m = new MenuModel.ItemList();
			m.add(new AddAccountAction(fragment));
			m.add(new MenuModel.Action(StringIds.settings, DrawableIds.settings) {
				@Override
				public void run() {
					openSettingsFromMenu(AccountListFragment.this);
				}
			});

			if (isShowingAccounts(AccountListFragment.this)) {
				m.add(new MenuModel.Action(StringIds.clear_selection, DrawableIds.clear_selection) {
					@Override
					public void run() { clearSelectionFromMenu(AccountListFragment.this); }
				});
			}

			m.add(new ImportMenu(this, StringIds.import_export, DrawableIds.import_export));
			m.add(new AccountListAction(fragment));

			if (app.isDebugBuild()) {
				m.add(new FragmentAction(fragment, "Self-check", DrawableIds.debug) {
					@Override
					public void run() {
						SelfCheckDialog dlg = new SelfCheckDialog();
						FragmentAction.showDialog(fragment.G(), dlg);
					}
				});
			}

			// checked means online, the opposite of the offline setting.
			MenuModel.Toggle offlineItem = new MenuModel.Toggle(StringIds.online, DrawableIds.online) {
				@Override
				public void onToggle(boolean value) {
					setOfflineModeFromMenu(AccountListFragment.this, !checked);
				}
			};
			offlineItem.checked = !app.settings.offline;
			m.add(offlineItem);
			if (app.isLogFileOpen()) {
				final File logFile = app.getLogFile();
				if (logFile.exists() && logFile.length() > 0) {

					m.add(new FragmentAction(AccountListFragment.this, "View log file", DrawableIds.debug) {
						@Override
						public void run() {
							try {
								FileInputStream is = new FileInputStream(logFile);
								int length = (int) logFile.length();
								final int MAX_SIZE = 1024 * 1024;
								final int KEEP_SIZE = 512 * 1024;
								// The extra 50 characters leave room for the header and the cut
								// marker.
								StringBuilder sb = new StringBuilder(MAX_SIZE + 50);
								sb.append("Network log:\n\n");
								// of a large log only the head and the tail are shown
								if (length >= MAX_SIZE) {
									sb.append(ThreadUtil.readString(new LimitedInputStream(is, KEEP_SIZE)));
									sb.append("\n\n[trucnated...]\n\n");
									is.skip(length - MAX_SIZE);
								}
								sb.append(ThreadUtil.readString(is));

								LogPreviewDialog dlg = new LogPreviewDialog(logFile);
								dlg.setTitleText("Log file preview");
								dlg.setIconId(iconId);
								dlg.putStringArg("log", sb.toString());

								dlg.i2(AccountListFragment.this.G(), "Log preview");
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
			m.add(new ExitItem(AccountListFragment.this, StringIds.exit, DrawableIds.exit));
			return m;
		}
	}

	public Folder.FolderItem specialFolderItem;
	public boolean inTransaction, hasAccountItems;

	public Object selectedItem;
	public ViewGroup rootView;
	public MenuModel.ItemList optionsMenu;
	public ActionBarView actionBar;
	public Folder.FolderItem folderStatusItem;
	public boolean twoPane;

}
