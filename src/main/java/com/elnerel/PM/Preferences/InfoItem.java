package com.elnerel.PM.Preferences;

import android.content.SharedPreferences;

import app.util.AppUtils;

import com.elnerel.PM.R;

/**
 * Read-only row that closes a settings screen: the app's name and version. It stores nothing.
 */
public class InfoItem extends PrefItem {
	public InfoItem(PrefFragment screen) {
		super(screen);
		setTitleRes(R.string.app_name);
		setSummary(app.getString(R.string.about_profimail_version, AppUtils.getAppVersionName(app)));
	}

	@Override
	public void saveValue(SharedPreferences.Editor ed) { }

	@Override
	public byte getTypeCode() { return 9; }
}
