package com.elnerel.PM.Fragment;

import com.elnerel.PM.Preferences.PrefDialog;

/**
 * Notify interval choice. Its selection is written to the working account of the enclosing
 * fragment.
 */
public class NotifyChoicePref extends EditAccountFragment.BasePref.BaseChoicePref {
	public final EditAccountFragment.NotifyPref notifyPref;

	public NotifyChoicePref(EditAccountFragment.NotifyPref notifyPref, PrefDialog d) {
		// BaseChoicePref is an inner class of BasePref, so its enclosing instance is passed
		// explicitly.
		notifyPref.super(d);
		this.notifyPref = notifyPref;
	}

	/**
	 * Values are minutes, from NotifyPref.addChildren.
	 */
	@Override
	public void onChoiceSelected() {notifyPref.outerFragment().getAccount().notifyInterval = values.get(selected);}
}
