package com.elnerel.PM.CoreObjects;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.elnerel.PM.ProfiMailApp;

/**
 * Tells the application which activities are on screen: event 50 when one starts, 51 when it
 * stops. The application keeps them weakly and shows toasts only while one is alive.
 */
public class ObserverRegistry implements Application.ActivityLifecycleCallbacks {
	private ProfiMailApp app;

	public void register(ProfiMailApp app) {
		this.app = app;
		app.registerActivityLifecycleCallbacks(this);
	}

	public void unregister(ProfiMailApp app) {
		app.unregisterActivityLifecycleCallbacks(this);
		this.app = null;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (app != null) app.postEvent(50, activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (app != null) app.postEvent(51, activity);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
