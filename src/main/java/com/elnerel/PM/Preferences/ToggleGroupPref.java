/*
 * Folder preference with an on/off checkbox whose boolean is loaded from and saved to
 * SharedPreferences. onAttached flips the value and notifies the screen. It then either has the
 * screen toggle the folder or updates the checkbox in place. While the value is off, the holder
 * hides the row's toggle view unless allowsChildrenWhenOff is overridden to return true.
 */
package com.elnerel.PM.Preferences;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import app.cert.ListItem;

import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.R;

public abstract
class ToggleGroupPref extends PrefGroup {
	private boolean checked;

	public ToggleGroupPref(PrefFragment screen) {
		super(screen);
	}

	public ToggleGroupPref(PrefFragment screen, String key, SharedPreferences prefs) {
		// The value defaults to off when the prefs hold no entry for the key.
		this(screen, key, prefs, false);
	}

	public ToggleGroupPref(PrefFragment screen, String key, SharedPreferences prefs, boolean defVal) {
		this(screen);
		this.key = key;
		if(prefs != null) checked = prefs.getBoolean(key, defVal);
		else checked = defVal;
	}

	@Override
	public void saveValue(SharedPreferences.Editor ed) {
		if(key != null) ed.putBoolean(key, checked);
	}

	protected boolean allowsChildrenWhenOff() { return false; }

	public boolean isChecked() { return checked; }

	protected void onCheckedChanged(boolean newValue) { screen.notifyItemChanged(this); }
	/**
	 * Sets the value only, with no notification and no widget update.
	 */
	public ToggleGroupPref setChecked4(boolean checked) {
		this.checked = checked;
		return this;
	}

	/**
	 * Returning false makes onAttached flip and report the value but leave the view and the folder
	 * untouched.
	 */
	protected boolean hasToggleAction() { return true; }

	@Override
	public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
		return new ToggleGroupPrefHolder(parent, screen);
	}

	@Override
	public byte getTypeCode() { return 7; }

	@Override
	public void onAttached(View v) {
		final boolean newVal = !isChecked();
		setChecked4(newVal);
		onCheckedChanged(newVal);
		if(hasToggleAction()) {
			// When the new value differs from getChecked(), the screen toggles the folder.
			// Otherwise the checkbox and toggle view are updated through the holder stored in the
			// view's tag.
			if(newVal != getChecked()) {
				screen.toggleFolder(this);
			} else {
				ToggleGroupPrefHolder h = (ToggleGroupPrefHolder) v.getTag();
				ToggleGroupPrefHolder.getCheckBox(h).setChecked(checked);
				h.bindToggle(this);
			}
		}
	}

	private static class ToggleGroupPrefHolder extends PrefItemHolder {
		private final Checkable checkBox;

		protected ToggleGroupPrefHolder(ViewGroup parent, PrefFragment screen) {
			super(parent, screen);
			checkBox = (Checkable) parent.findViewById(android.R.id.checkbox);
		}

		@Override
		protected int getWidgetLayoutRes() {
			return R.layout.preferences_checkbox;
		}

		static Checkable getCheckBox(ToggleGroupPrefHolder holder) { return holder.checkBox; }

		@Override
		public void bind(ListItem i) { bindToggle(((ToggleGroupPref) i)); }

		@Override
		public void bindState(TreeNode.CheckableTreeNode i) { bindToggle(((ToggleGroupPref) i)); }

		@Override
		public void bind(PrefItem i) { bindToggle(((ToggleGroupPref) i)); }

		public void bindToggle(ToggleGroupPref pi) {
			super.bind(pi);
			ToggleGroupPref p = (ToggleGroupPref) item;
			boolean checked = p.isChecked();
			checkBox.setChecked(checked);

			// For example, when the value is off and allowsChildrenWhenOff keeps its default, the
			// toggle view is hidden. INVISIBLE keeps its space, so the row does not change size.
			boolean enableContent = checked || p.allowsChildrenWhenOff();
			toggleView.setEnabled(enableContent);
			toggleView.setVisibility(enableContent ? View.VISIBLE : View.INVISIBLE);
		}
	} // ToggleGroupPrefHolder
}
