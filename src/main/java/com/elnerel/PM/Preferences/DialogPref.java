/*
 * Base for preferences edited in a PrefFragment.PrefDialog: onAttached opens the dialog under the
 * tag "dlg", subclasses supply its view, and closing it tells the screen that data changed.
 */
package com.elnerel.PM.Preferences;

import android.view.View;

public abstract
class DialogPref extends PrefItem {
	DialogPref(PrefFragment screen) {
		super(screen);
	}

	PrefFragment getScreen() { return screen; }

	protected boolean isInlineEditor() { return false; }
	protected abstract View createView(PrefFragment.PrefDialog dialog);

	protected void onDialogClosed(View v, boolean positiveResult) {
		screen.notifyDataChanged();
	}

	@Override
	public void onAttached(View v) {
		new PrefFragment.PrefDialog(this, getTitle(), getIconResId()).show(screen.getFragmentManager(), "dlg");
	}
}
