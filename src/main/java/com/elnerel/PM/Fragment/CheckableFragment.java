/*
 * Adds a checkbox to each row of the folder selection tree and routes its state through abstract
 * hooks. createFolderItem wraps each account in CheckableCoreItem, and both item kinds create a
 * CheckableItem for each child folder. When a row is bound, its holder detaches the listener, sets
 * the box from the owner's isChecked and canCheck, and then reattaches it, so later toggles reach
 * onCoreItemChecked or onItemChecked. Tapping a row flips an enabled checkbox through that same
 * listener.
 */
package com.elnerel.PM.Fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.cert.ListItem;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.util.Collection;

public abstract class CheckableFragment extends FolderSelectFragment {
	/**
	 * When false, account rows use the parent's holder and layout, which have no checkbox.
	 */
	public boolean useCheckBoxLayout = true;
	/**
	 * When false, account rows report themselves as unselectable.
	 */
	public boolean allowSelection = true;

	/**
	 * The checked state is read again on each bind, so it has to reflect the latest toggle or a
	 * rebind will reset the box.
	 */
	protected abstract boolean isCoreItemChecked(Account account);
	protected abstract boolean isItemChecked(Folder2 folder);

	public CheckableFragment() {}

	public CheckableFragment(ProfiMailApp app, Collection core_items, String hint, int t, int l) {
		super(app, core_items, hint, t, l);
	}

	/**
	 * Every checkbox is allowed by default; a false result disables the box, and onEntryClick then
	 * ignores taps on that row.
	 */
	protected boolean canCheckCoreItem(Account account) {
		return true;
	}

	protected boolean canCheckItem(Folder2 folder) {
		return true;
	}

	/**
	 * Reached only through the checkbox listener, which binding detaches, so only real toggles get
	 * here.
	 */
	protected void onCoreItemChecked(Account account, boolean isChecked) {}

	protected void onItemChecked(Folder2 folder, boolean isChecked) {}

	@Override
	protected final void onEntryClick(Folder.FolderItem item, View t) {
		final CheckBox cb = t.findViewById(R.id.checkbox);
		if (cb.isEnabled()) {
			cb.setChecked(!cb.isChecked());
		}
	}

	private Folder2.FolderItem createCheckableItem(Folder2 folder) {
		return new CheckableItem(folder);
	}

	protected Folder2.FolderItem createChildItem(Folder2 folder) {
		return createCheckableItem(folder);
	}

	@Override
	protected Account.AccountItem createFolderItem(Account account) {
		return new CheckableCoreItem(account);
	}

	private class CheckableItem extends Folder2.FolderItem {
		CheckableItem(Folder2 folder) {
			// A qualified super call is needed because FolderItem is an inner class of Folder2;
			// this fragment is passed as the owner.
			folder.super(CheckableFragment.this);
		}

		@Override
		protected Folder2.FolderItem createItemHolder(Folder2 folder) {
			return createCheckableItem(folder);
		}

		CheckableFragment owner() {
			// Casts the inherited fragment field back to this class.
			return (CheckableFragment) fragment;
		}

		boolean canCheck() {
			return owner().canCheckItem(getFolder());
		}

		boolean isChecked() {
			return owner().isItemChecked(getFolder());
		}

		@Override
		public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
			return new CheckableItemHolder(parent);
		}

		@Override
		public int getViewType() {
			// The layout id serves as the view type and matches CheckableItemHolder.
			return R.layout.folder_tree_select_checkable;
		}
	}

	private class CheckableCoreItem extends Account.AccountItem {
		CheckableCoreItem(Account account) {
			account.super(CheckableFragment.this);
		}

		@Override
		protected Folder2.FolderItem createItemHolder(Folder2 folder) {
			return createCheckableItem(folder);
		}

		CheckableFragment owner() {
			return (CheckableFragment) fragment;
		}

		boolean canCheck() {
			return owner().canCheckCoreItem(getFolder());
		}

		boolean isChecked() {
			return owner().isCoreItemChecked(getFolder());
		}

		@Override
		public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
			if (useCheckBoxLayout) return new CheckableCoreItemHolder(parent);
			else return super.createViewHolder(parent);
		}

		@Override
		public int getViewType() {
			if (useCheckBoxLayout) return R.layout.folder_tree_select_checkable_core;
			else return super.getViewType();
		}

		@Override
		public boolean isSelectable() {
			// Checked before the parent's rule, so allowSelection set to false always wins.
			if (!allowSelection) return false;
			return super.isSelectable();
		}
	}

	/**
	 * All three bind entry points go through bindCheckable, and its casts need the bound item to
	 * be a CheckableItem.
	 */
	private static class CheckableItemHolder extends Folder2.FolderViewHolder implements CompoundButton.OnCheckedChangeListener {
		private final CheckBox checkBox3;

		public CheckableItemHolder(ViewGroup parent) {
			super(parent);
			checkBox3 = parent.findViewById(R.id.checkbox);
		}

		@Override
		public void bind(ListItem _item) {
			bindCheckable((CheckableItem) _item);
		}

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			final CheckableItem i = (CheckableItem) item;
			i.owner().onItemChecked(i.getFolder(), isChecked);
		}

		@Override
		public void bindState(TreeNode.CheckableTreeNode s) {
			bindCheckable((CheckableItem) s);
		}

		@Override
		public void bindFolder(Folder2.FolderItem item) {
			bindCheckable((CheckableItem) item);
		}

		public void bindCheckable(CheckableItem item) {
			super.bindFolder(item);
			// Listener is detached while syncing state so it isn't reported as a user change
			checkBox3.setOnCheckedChangeListener(null);
			checkBox3.setChecked(((CheckableItem) this.item).isChecked());
			checkBox3.setEnabled(((CheckableItem) this.item).canCheck());
			checkBox3.setOnCheckedChangeListener(this);
		}
	}

	/**
	 * Account-row counterpart of CheckableItemHolder; its toggles go to onCoreItemChecked.
	 */
	protected static class CheckableCoreItemHolder extends Account.AccountViewHolder implements CompoundButton.OnCheckedChangeListener {
		final CheckBox checkBox2;

		public CheckableCoreItemHolder(ViewGroup parent) {
			super(parent);
			checkBox2 = parent.findViewById(R.id.checkbox);
		}

		@Override
		public void bind(ListItem _item) {
			bindCheckable((CheckableCoreItem) _item);
		}

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			final CheckableCoreItem i = (CheckableCoreItem) item;
			i.owner().onCoreItemChecked(i.getFolder(), isChecked);
		}

		@Override
		public void bindState(TreeNode.CheckableTreeNode s) {
			bindCheckable((CheckableCoreItem) s);
		}

		@Override
		public void bindAccount(Account.AccountItem item) {
			bindCheckable((CheckableCoreItem) item);
		}

		public void bindCheckable(CheckableCoreItem item) {
			super.bindAccount(item);
			// Listener is detached while syncing state so it isn't reported as a user change
			checkBox2.setOnCheckedChangeListener(null);
			checkBox2.setChecked(item.isChecked());
			checkBox2.setEnabled(item.canCheck());
			checkBox2.setOnCheckedChangeListener(this);
		}
	}

}
