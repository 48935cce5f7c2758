/*
 * Boolean preference row with a checkbox widget: the value is loaded from SharedPreferences at
 * construction, flipped in onAttached, and written back only when saveValue is given an editor.
 * The nested holder inflates the checkbox layout into the row's widget frame and copies the stored
 * value into that checkbox on every bind.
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
class CheckBoxPref extends PrefItem {
	/**
	 * Current value; it changes only through setChecked3 or onAttached and reaches storage only
	 * through saveValue.
	 */
	private boolean checked;

	public CheckBoxPref(PrefFragment screen) {
		super(screen);
	}

	public CheckBoxPref(PrefFragment screen, String key, SharedPreferences prefs, boolean defVal) {
		super(screen);
		this.key = key;
		// With no SharedPreferences the default is used, so an item built with null prefs still
		// starts in a known state.
		if(prefs != null) checked = prefs.getBoolean(key, defVal);
		else checked = defVal;
	}

	@Override
	public void saveValue(SharedPreferences.Editor ed) {
		// A null key makes the item display-only, so nothing is written.
		if(key != null) ed.putBoolean(key, checked);
	}

	public boolean isChecked() { return checked; }

	protected void notifyChanged(boolean newValue) { screen.notifyItemChanged(this); }

	/**
	 * Sets the value without notifying the screen or touching the widget, and returns this for
	 * chaining.
	 */
	public CheckBoxPref setChecked3(boolean checked) {
		this.checked = checked;
		return this;
	}

	@Override
	public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
		return new CheckBoxPrefHolder(parent, screen);
	}

	@Override
	public byte getTypeCode() { return 1; }

	@Override
	public void onAttached(View v) {
		// The new value is stored and announced before the widget is touched, and the view's tag
		// must be this row's CheckBoxPrefHolder or the cast fails.
		final boolean newVal = !isChecked();
		setChecked3(newVal);
		notifyChanged(newVal);
		CheckBoxPrefHolder h = (CheckBoxPrefHolder) v.getTag();
		CheckBoxPrefHolder.getCheckBox(h).setChecked(checked);
	}

	private static class CheckBoxPrefHolder extends PrefItemHolder {
		private final Checkable checkBox;

		protected CheckBoxPrefHolder(ViewGroup parent, PrefFragment screen) {
			super(parent, screen);
			// This lookup runs after the base constructor has inflated preferences_checkbox into
			// the widget frame, which is why the checkbox can be found here.
			checkBox = (Checkable) parent.findViewById(android.R.id.checkbox);
		}

		@Override
		protected int getWidgetLayoutRes() {
			return R.layout.preferences_checkbox;
		}

		static Checkable getCheckBox(CheckBoxPrefHolder holder) { return holder.checkBox; }

		@Override
		public void bind(ListItem i) { bindCheck(((CheckBoxPref) i)); }

		@Override
		public void bindState(TreeNode.CheckableTreeNode i) { bindCheck(((CheckBoxPref) i)); }

		@Override
		public void bind(PrefItem i) { bindCheck(((CheckBoxPref) i)); }

		public void bindCheck(CheckBoxPref pi) {
			super.bind(pi);
			checkBox.setChecked(((CheckBoxPref) item).isChecked());
		}
	} // CheckBoxPrefHolder
}
