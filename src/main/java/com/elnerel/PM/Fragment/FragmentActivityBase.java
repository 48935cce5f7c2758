/*
 * Base activity that applies the light or dark theme from the application config before the
 * framework creates the screen, passes intents sent through startActivity and
 * startActivityForResult to the application's prepareIntent, and turns off the closing animation.
 */
package com.elnerel.PM.Fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

public class FragmentActivityBase extends FragmentActivity {
    protected ProfiMailApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (ProfiMailApp) getApplication();
        // The theme is set before super.onCreate so views inflate with it; with darkTheme on, the
        // declared theme stays.
        if (!app.config.darkTheme) setTheme(R.style.PMThemeLight);
        super.onCreate(savedInstanceState);
    }

    // rid == -1 picks the theme from the app settings
    protected void applyTheme(Bundle savedInstanceState, int rid) {
        app = (ProfiMailApp) getApplication();
        setTheme(rid == -1 ? (app.config.darkTheme) ? R.style.PMThemeDark : R.style.PMThemeLight : rid);
        // This calls FragmentActivity.onCreate directly, so a subclass should use this instead of
        // super.onCreate, not both.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void startActivity(Intent intent) {
        app.prepareIntent(intent);
        super.startActivity(intent);
    }

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		app.prepareIntent(intent);
		super.startActivityForResult(intent, requestCode);
	}

    @Override
    public void finish() {
        super.finish();
        // Zero ids disable the exit animation.
        overridePendingTransition(0, 0);
    }
}
