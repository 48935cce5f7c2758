/*
 * Single-choice preference that stores the index of the chosen entry as an int. onAttached offers
 * the entries either as a MenuPopup with one checkable item per entry or as a ListPrefDialog with
 * single-choice rows. The popup applies a pick at once through onItemAction. The dialog records
 * the pick in pendingIndex and commits it in onDialogClosed only on a positive result. Both paths
 * call onSelectionChanged and ask the screen to mark the row changed, and the holder shows the
 * chosen entry's text.
 */
package com.elnerel.PM.Preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.actionbar.ActionItemBar;
import app.actionbar.MenuPopup;
import app.cert.ListItem;

import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.R;

public
class ListPref extends DialogPref implements MenuPopup.MenuListener {
	public boolean usePopupMenu;
	protected CharSequence[] entries;
	/**
	 * A value of -1 means no choice, and the holder then shows no text.
	 */
	protected int selectedIndex = -1;
	/**
	 * Pick made in the dialog, kept apart from selectedIndex so that a cancelled dialog leaves
	 * selectedIndex unchanged.
	 */
	int pendingIndex;

	public ListPref(PrefFragment screen) {
		super(screen);
	}

	public ListPref(PrefFragment screen, String key, SharedPreferences prefs) {
		this(screen);
		this.key = key;
		// The stored index defaults to 0, the first entry; without prefs it stays -1 until
		// setEntries supplies a default.
		if(prefs != null) selectedIndex = prefs.getInt(key, 0);
	}

	@Override
	public void saveValue(SharedPreferences.Editor ed) {
		if(key != null) ed.putInt(key, selectedIndex);
	}

	@Override
	protected View createView(PrefFragment.PrefDialog dialog) { return null; }

	@Override
	protected void onDialogClosed(View v, boolean positiveResult) {
		if(positiveResult) {
			selectedIndex = pendingIndex;
			onSelectionChanged();
		}
		super.onDialogClosed(v, positiveResult);
		// The row-change notification follows the base data-changed call and is sent only for a
		// confirmed choice.
		if(positiveResult) screen.notifyItemChanged(this);
	}

	protected void onSelectionChanged() {}

	public void setEntriesRes(int[] entryResIds, int defVal) {
		entries = new CharSequence[entryResIds.length];
		for(int i = 0; i < entryResIds.length; i++) entries[i] = app.getText(entryResIds[i]);
		setEntries(entries, defVal);
	}

	public void setEntries(CharSequence[] _entries, int defVal) {
		this.entries = _entries;
		// Passing -1 keeps the current index, so a value loaded from prefs is not overwritten; for
		// example, a stored 2 with setEntries(e, -1) stays 2.
		if(defVal != -1) selectedIndex = defVal;
	}

	@Override
	public byte getTypeCode() { return 3; }

	@Override
	public void onDismiss() {}

	@Override
	public void onItemSelected(ActionItemBar.BarItem item) { }

	@Override
	public void onItemAction(ActionItemBar.BarItem item, View v, View anchor) {
		// Picking the entry that is already checked changes nothing and sends no notifications.
		if(selectedIndex != item.itemId) {
			selectedIndex = item.itemId;
			onSelectionChanged();
			screen.notifyItemChanged(this);
			screen.refreshRow(this);
		}
	}

	public static class ListPrefDialog extends PrefFragment.PrefDialog implements DialogInterface.OnClickListener {
		/**
		 * The public no-argument constructor lets the fragment framework recreate the dialog.
		 */
		public ListPrefDialog() {}

		protected ListPrefDialog(DialogPref pref, CharSequence title, int iconResId) {
			super(pref, title, iconResId);
		}

		@Override
		ListPref getPref() { return (ListPref) super.getPref(); }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			FragmentActivity activity = getActivity();
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
			ListPref p = getPref();
			// The current index is preselected, and -1 leaves every row unchecked.
			builder.setSingleChoiceItems(p.entries, p.selectedIndex, this);
			final AlertDialog dialog = builder.create();

			final Bundle args = getArguments();
			dialog.setTitle(args.getCharSequence("title"));
			dialog.setIcon(args.getInt("icon"));
			setButtons(dialog, 0, R.string.cancel, 0);
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			ListPref p = getPref();
			// Tapping a row counts as confirmation: the index is recorded, onPositive runs, and
			// then the dialog closes. If the pref is gone, the index is simply not recorded.
			if(p != null) p.pendingIndex = which;
			onPositive((AlertDialog) dialog);
			dialog.dismiss();
		}
	} // ListPrefDialog

	@Override
	public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
		return new ListPrefHolder(parent, screen);
	}

	@Override
	public void onAttached(View v) {
		if(usePopupMenu) {
			ActionItemBar.ItemList items = new ActionItemBar.ItemList();
			// Spacer for title
			items.add(new ActionItemBar.SpacerItem(getTitle()));
			// CheckableItem for each and any entry
			for(int i = 0; i < entries.length; i++) {
				CharSequence t = entries[i];
				// The entry's position becomes the item id, which onItemAction later writes into
				// selectedIndex.
				ActionItemBar.CheckableItem it = new ActionItemBar.CheckableItem(t, 0, i);
				it.expanded = true;
				it.checked = selectedIndex == i;
				items.add(it);
			}
			MenuPopup popup = new MenuPopup(app, items, this, v);
			popup.show();
		} else new ListPrefDialog(this, getTitle(), getIconResId()).show(screen.getFragmentManager(), "dlg");
	}

	private static class ListPrefHolder extends PrefItemHolder {
		private final TextView textView;

		protected ListPrefHolder(ViewGroup parent, PrefFragment screen) {
			super(parent, screen);
			textView = (TextView)parent.findViewById(android.R.id.text1);
		}

		@Override
		protected int getContentLayoutRes() { return R.layout.preferences_item_list; }

		@Override
		public void bind(ListItem i) { bindList(((ListPref) i)); }

		@Override
		public void bindState(TreeNode.CheckableTreeNode i) { bindList(((ListPref) i)); }

		@Override
		public void bind(PrefItem i) { bindList(((ListPref) i)); }

		public void bindList(ListPref lp) {
			super.bind(lp);
			ListPref p = (ListPref) item;
			if(p.entries != null) {
				CharSequence txt = null;
				// An out-of-range index clears the text; for example, with three entries, a
				// selectedIndex of 3 or -1 shows nothing.
				if((p.selectedIndex >= 0) && (p.selectedIndex < p.entries.length)) txt = p.entries[p.selectedIndex];
				textView.setText(txt);
			} else textView.setText(null);
		}
	}
}
