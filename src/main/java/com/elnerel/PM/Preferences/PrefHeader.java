package com.elnerel.PM.Preferences;

import android.content.SharedPreferences;

/**
 * Section title on a settings screen. It holds no value, and the screen's adapter keeps it from
 * being clicked.
 */
public class PrefHeader extends PrefItem {
	public PrefHeader(PrefFragment screen) {
		super(screen);
	}

	@Override
	public void saveValue(SharedPreferences.Editor ed) { }

	@Override
	public byte getTypeCode() { return 8; }
}
