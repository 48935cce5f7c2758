/*
 * Lets the user pick one or more mail folders and returns them to the caller as a launcher
 * shortcut result. onCreate adds a FolderSelectorFragment, and the fragment keeps the chosen
 * folders in selectedFolders, updated by the account and folder check callbacks. Its single done
 * action is checked only while that set is non-empty. Running the action builds an icon and a
 * default title, then asks for a shortcut name. finishWithShortcut then packs the folders' row ids
 * into a message-list intent, sets it as the activity result and finishes; dismissing the selector
 * finishes the activity without a result.
 */
package com.elnerel.PM.Widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;

import app.actionbar.ActionItemBar;
import app.actions.Dialogs;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.AbstractFolder;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.Fragment.BaseActivity;
import com.elnerel.PM.Fragment.CheckableFragment;
import com.elnerel.PM.Fragment.MessageListFragment;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AddShortcutToFolder extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		applyTheme(savedInstanceState, -1);
		// On recreation the fragment manager restores the retained selector, so adding another
		// here would show a second one.
		if (savedInstanceState != null) return;
		Collection<Account> accounts = app.getAccounts(false);
		if (accounts.isEmpty()) {
			app.showToast("Can't add shortcut, no accounts are defined");
			finish();
			return;
		}
		FolderSelectorFragment fragment = new FolderSelectorFragment(app, getString(R.string.add_to_home), accounts);

		getSupportFragmentManager().beginTransaction()
			.add(fragment, "Folder selector")
			.commit();
	}

	/**
	 * Selection state lives in selectedFolders; the CheckableFragment hooks below read it to draw
	 * check marks and write it when the user toggles entries.
	 */
	public static final class FolderSelectorFragment extends CheckableFragment {
		private final Set<Folder> selectedFolders = new HashSet<>();

		/**
		 * Fragments need a public no-argument constructor so the framework can re-instantiate
		 * them.
		 */
		public FolderSelectorFragment() {
			super();
		}

		private class ShortcutAction extends Dialogs {
			ShortcutAction() {
				super(FolderSelectorFragment.this, R.string.done, R.drawable.op_confirm);
			}

			@Override
			public void run() {
				Bitmap icon;
				String title = null;
				// With exactly one folder the title is the account name, plus " - " and the folder
				// name unless it is the inbox, or just the folder name when the account has no
				// name; for example account "Work" and folder "Sent" give "Work - Sent". An inbox
				// uses the account icon. With several folders the title stays null and a generic
				// folder icon is drawn.
				if (selectedFolders.size() == 1) {
					Folder f = selectedFolders.iterator().next();
					AbstractFolder account = f.getAccount();
					title = account.getName();
					if (title == null)
						title = f.getName();
					else if (!f.isInbox())
						title += " - " + f.getName();
					if (f.isInbox())
						icon = makeIcon(account.getIcon());
					else
						icon = makeIcon(f.getIcon());
				} else
					icon = makeIcon(Folder2.createFolderIcon(app, false, (byte) 9));

				// The anonymous callback below can only capture an effectively final variable, so
				// the icon is copied here.
				final Bitmap finalIcon = icon;

				Dialogs.DialogBase d = showTextEnterDialog(this, FolderSelectorFragment.this.getParentFragmentManager(),
						new TextEnterCallback() {
							@Override
							public void onResult(String value) {
								finishWithShortcut(value, finalIcon);
							}

							@Override
							public boolean isValid(CharSequence charSequence) {
								// An empty name is rejected, so onResult only sees text of length
								// one or more.
								return charSequence.length() > 0;
							}
						}, null, title, InputType.TYPE_CLASS_TEXT);

				d.setTitleRes(R.string.shortcut_name);
				d.setIconBitmap(icon);
			}
		}

		/**
		 * The same instance is placed in the item bar and later passed to setItemChecked, so both
		 * calls refer to one bar item.
		 */
		private final Dialogs shortcutAction = new ShortcutAction();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining the instance keeps selectedFolders across configuration changes, which
			// matches onCreate of the activity skipping re-creation.
			setRetainInstance(true);
		}

		public FolderSelectorFragment(ProfiMailApp app, String title, Collection<Account> accounts) {
			super(app, accounts, title, R.drawable.op_launcher, R.string.select_folders_fmt);
		}

		private Bitmap makeIcon(Drawable drawable) {
			// The bitmap is a 32dp square in pixels, for example 64x64 at density 2.0.
			// setRectToRect with CENTER scales the drawable's intrinsic size uniformly and centers
			// it: a 48x24 drawable is scaled by 4/3 to 64x32 and drawn 16 pixels from the top.
			final int sz = (int) (getResources().getDisplayMetrics().density * 32);
			Bitmap b = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();
			Canvas canvas = new Canvas(b);
			drawable.setBounds(0, 0, w, h);

			Matrix m = new Matrix();
			m.setRectToRect(
					new RectF(0, 0, w, h),
					new RectF(0, 0, sz, sz),
					Matrix.ScaleToFit.CENTER);
			canvas.setMatrix(m);
			drawable.draw(canvas);
			return b;
		}

		/**
		 * When nothing is selected the activity finishes without setResult, so the caller gets the
		 * default canceled result.
		 */
		private void finishWithShortcut(String name, Bitmap icon) {
			Activity activity = getActivity();
			if (!selectedFolders.isEmpty()) {
				long[] prefs = new long[selectedFolders.size()];
				int i = 0;
				for (Folder f : selectedFolders)
					prefs[i++] = f.rowId;
				// The row ids follow HashSet iteration order, not the order in which folders were
				// checked.
				Intent intent = MessageListFragment.createFoldersIntent(activity, prefs);

				// The result carries the launcher's legacy shortcut extras: the icon bitmap, the
				// intent to launch and the entered name.
				Intent shortcutIntent = new Intent();
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
				activity.setResult(RESULT_OK, shortcutIntent);
			}
			activity.finish();
		}

		private void updateShortcutAction() {
			dialog.getItemBar().setItemChecked(shortcutAction, !selectedFolders.isEmpty());
		}

		@Override
		protected boolean canSelectFolders() {
			return true;
		}

		@Override
		protected void showDialog() {
			super.showDialog();
			// The bar is filled after super.showDialog so that dialog already exists, and
			// updateShortcutAction then sets the action's initial check state.
			dialog.getItemBar().setItems(new ActionItemBar.ItemList(new ActionItemBar.BarItem[] { shortcutAction }));
			updateShortcutAction();
		}

		@Override
		protected void dismissDialog() {
			super.dismissDialog();
			// Closing the selector also ends the host activity, which has no UI of its own.
			getActivity().finish();
		}

		@Override
		protected boolean showSelectAll() {
			return true;
		}

		@Override
		protected boolean isCoreItemChecked(Account item) {
			// An account counts as checked when any selected folder belongs to it, found by a
			// linear scan comparing account identity.
			for (Folder f : selectedFolders) {
				if (f.getAccount() == item)
					return true;
			}
			return false;
		}

		@Override
		protected boolean isItemChecked(Folder2 item) {
			return selectedFolders.contains(item);
		}

		@Override
		protected void onCoreItemChecked(Account item, boolean checked) {
			// Checking an account expands its entry and selects the folder returned by
			// findConnectedChild. Unchecking collapses it and removes every selected folder of
			// that account; the matches are gathered first because removing from a HashSet while
			// iterating it throws ConcurrentModificationException.
			Folder.FolderItem ci = (Folder.FolderItem)findEntry(item);
			Collection<Folder> deletedEntries;
			if (checked) {
				expandFolder(ci);
				Folder folder = item.findConnectedChild();
				selectedFolders.add(folder);
			} else {
				collapseFolder(ci);
				deletedEntries = new ArrayList<>();
				for (Folder f : selectedFolders) {
					if (f.getAccount() == item)
						deletedEntries.add(f);
				}
				selectedFolders.removeAll(deletedEntries);
			}
			notifyDataChanged();
			updateShortcutAction();
		}

		@Override
		protected void onItemChecked(Folder2 item, boolean checked) {
			if (checked)
				selectedFolders.add(item);
			else
				selectedFolders.remove(item);
			updateShortcutAction();
			// The owning account entry is rebound so its check mark follows the changed folder
			// selection.
			rebindEntry(item.getAccount());
		}
	}
}
