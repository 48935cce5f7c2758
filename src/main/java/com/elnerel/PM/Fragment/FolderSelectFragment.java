/*
 * Builds a folder picker whose rows are account entries, plus a unified-folder entry when a
 * subclass enables it and the app config allows it, and shows it inside a FragmentDialog rather
 * than in a layout container. The constructor fills entries. When the framework asks for an
 * inflater, getInflater creates the dialog on first use, so the dialog exists before the view is
 * inflated. onStart and onStop show and hide the dialog, onActivityCreated places the fragment in
 * it, and onAccept or onDestroyView dismiss it. A select-all checkbox sets the value isHidden
 * returns for every folder and then re-expands each account so its children are rebuilt.
 */
package com.elnerel.PM.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.AccountsFolder;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import app.cert.ListItem;

import java.util.Collection;
import java.util.Collections;

abstract public class FolderSelectFragment extends FolderTreeFragment implements FragmentDialog.DialogActionListener {
	protected FragmentDialog dialog;
	private String title;
	private int titleId, messageId;
	private boolean selectAll;
	protected boolean anySelected;

	/**
	 * A fragment made through this constructor has a null title, so onCreate dismisses any dialog
	 * it holds.
	 */
	public FolderSelectFragment() {}

	public FolderSelectFragment(ProfiMailApp app, Account a, String title, int titleId, int messageId) {
		this(app, Collections.singleton(a), title, titleId, messageId);
	}

	public FolderSelectFragment(ProfiMailApp app, Collection<? extends Account> accounts,
								String title, int titleId, int messageId) {
		this.title = title;
		this.titleId = titleId;
		this.messageId = messageId;
		addFolders(app, accounts);
	}

	private void addFolders(ProfiMailApp app, Collection<? extends Account> accounts) {
		// Keeping the instance keeps the entries and the dialog across configuration changes, so
		// the constructor's work is not repeated.
		setRetainInstance(true);
		// The unified entry goes first, before the per-account entries.
		if (showSelectAll() && app.config.showCommonInbox) {
			Folder.FolderItem f = createAccountEntry(app.getUnifiedFolder());
			entries.add(f);
		}
		for (Account acc : accounts) {
			Account.AccountItem item = createFolderItem(acc);
			entries.add(item);
			// anySelected becomes true if at least one account item starts selected; it decides
			// whether the select-all box appears.
			if (item.selected) anySelected = true;
		}
	}

	protected boolean showSelectAll() { return false; }

	protected abstract boolean canSelectFolders();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_folder_select, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		final TextView tv = (TextView) v.findViewById(R.id.message);
		// A messageId of 0 means there is no message, so the text row is removed from the layout.
		if (messageId == 0)
			tv.setVisibility(View.GONE);
		else
			tv.setText(messageId);

		CheckBox cb = (CheckBox) v.findViewById(R.id.select_all);
		if (anySelected && canSelectFolders()) {
			cb.setOnCheckedChangeListener(this::onSelectAllChanged);
		} else
			cb.setVisibility(View.GONE);
	}

	@Override
	protected void updateCheckState(ListItem.ViewHolder h) {
		super.updateCheckState(h);
		// After the base class syncs the box, it is hidden on every row, so folders cannot be
		// ticked here.
		h.toggleBox.setVisibility(View.GONE);
	}

	private void onSelectAllChanged(CompoundButton buttonView, boolean isChecked) {
		selectAll = isChecked;
		for (int i = 0; i < entries.size(); i++) {
			Folder.FolderItem fi = (Folder.FolderItem) entries.get(i);
			// toggleExpand reloads the children of an expanded account so they take up the new
			// isHidden answer; a collapsed account is only redrawn.
			if (fi instanceof Account.AccountItem)
				toggleExpand(fi);
		}
	}

	@Override
	public void onDestroyView() {
		if (dialog != null) {
			// The view is hidden before the dialog that hosts it is dismissed.
			getView().setVisibility(View.GONE);
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroyView();
	}

	protected Account.AccountItem createFolderItem(Account acc) {
		return acc.new AccountItem(this);
	}

	protected Folder.FolderItem createAccountEntry(AccountsFolder f) {
		return f.new AccountsFolderItem(this);
	}

	@Override
	public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		// Inflation goes through getInflater, which creates the dialog if needed, so views are
		// built with the dialog's inflater.
		return getInflater();
	}

	@Override
	public boolean isHidden(Folder.FolderItem f) { return selectAll; }

	protected void showDialog() {
		// The fragment is both the dialog's content and its action listener; the title string or
		// titleId goes to its action bar.
		dialog = new FragmentDialog(app, this, this);
		dialog.setupActionBar(dialog, title, titleId, true);
	}

	protected void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onCancel() {}
	@Override
	public void onAccept() { dismissDialog();	}
	@Override
	public void onDismiss() {}

	@Override
	public LayoutInflater getInflater() {
		if (dialog == null) showDialog();
		return dialog.getLayoutInflater();
	}

	public Account.AccountItem getFirstItem() {
		// Throws if entries is empty; it assumes the first entry is an account item.
		return (Account.AccountItem) entries.get(0);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (dialog != null)
			dialog.show();
	}

	@Override
	public void onStop() {
		if (dialog != null)
			dialog.hide();
		super.onStop();
	}

	@Override
	protected void onEntryTap(Folder.FolderItem me, View view) {}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (dialog != null) dialog.showFragment(this);
	}

	@Override
	public void onItemChanged(int how, Object ref) {
		// Event code 15 with a Folder ref refreshes that folder's visible row before the base
		// handling.
		if (how == 15 && ref instanceof Folder)
			runAction(ref);
		super.onItemChanged(how, ref);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (title == null) dismissDialog();
	}

	public void showFolderSelect(FragmentManager manager) {
		final FragmentTransaction tr = manager.beginTransaction();
		// Added with a tag but no container id; its view lives in the dialog.
		tr.add(this, "FolderSelect");
		tr.commit();
	}
}
