/*
 * Base activity that stores the application object, applies the app locale on create and on every
 * start, and selects the light theme when the dark setting is off. It removes the finish
 * transition and passes every intent it starts through ProfiMailApp.prepareIntent.
 */
package com.elnerel.PM.Fragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.elnerel.PM.ProfiMailApp;

public abstract class BaseActivity extends FragmentActivity {
	protected ProfiMailApp app;

	@Override
	public void finish() {
		super.finish();
		// Passing zero for both animations after finish shows no exit transition.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (ProfiMailApp) getApplication();
		app.applyActivityLocale(this);
		// setTheme must precede super.onCreate to affect the views created afterwards. With the
		// dark setting on, the theme declared for the activity stays.
		if (!app.config.darkTheme) setTheme(2131886411);
		super.onCreate(savedInstanceState);
	}

	// themeRes == -1 picks the theme from the app settings
	protected void applyTheme(Bundle savedInstanceState, int themeRes) {
		app = (ProfiMailApp) getApplication();
		if (themeRes == -1)
			themeRes = app.config.darkTheme ? 2131886410 : 2131886411;

		setTheme(themeRes);
		// Calls FragmentActivity.onCreate directly, skipping this class's onCreate and its locale
		// step. A subclass calls it in place of super.onCreate, not in addition to it.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		app.applyActivityLocale(this);
	}

	@Override
	public void startActivity(Intent intent) {
		ProfiMailApp.prepareIntent(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		ProfiMailApp.prepareIntent(intent);
		super.startActivityForResult(intent, requestCode);
	}
}
