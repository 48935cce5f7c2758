/*
 * Base fragment that records the application object on attach and passes every intent it starts
 * through ProfiMailApp.prepareIntent.
 */
package com.elnerel.PM.Fragment;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.elnerel.PM.ProfiMailApp;

public class BaseFragment2 extends Fragment {
	protected ProfiMailApp app;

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

	/**
	 * Every screen of the app is a BaseActivity, so the host is one too.
	 */
	public BaseActivity getHostActivity() {
		return (BaseActivity) getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		// app is set before super.onAttach, so code that runs during attach can already use it.
		app = (ProfiMailApp) activity.getApplication();
		super.onAttach(activity);
	}
}
