/*
 * Poll frequency choice shown under NotifyPref, storing the selected value in the edited account's
 * pollFrequency.
 */
package com.elnerel.PM.Fragment;

import com.elnerel.PM.Preferences.PrefFragment;

public class NotifyChoicePref extends EditAccountFragment.BasePref.BaseChoicePref {
	public final EditAccountFragment.NotifyPref notifyPref;

	public NotifyChoicePref(EditAccountFragment.NotifyPref notifyPref, PrefFragment d) {
		// The qualified super call makes notifyPref the enclosing BasePref instance that the inner
		// superclass requires.
		notifyPref.super(d);
		this.notifyPref = notifyPref;
	}

	/**
	 * Values are minutes, from NotifyPref.populate.
	 */
	@Override
	public void onSelectionChanged() {notifyPref.outerFragment().getAccount().pollFrequency = values.get(selectedIndex);}
}
