package com.elnerel.PM;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

/**
 * The application under Robolectric. On a device the manifest's startup provider sets WorkManager
 * up before the application starts; Robolectric runs no provider, so each test's application gets
 * its own WorkManager (on an in-memory database) before onCreate schedules the mail check.
 */
public class TestProfiMailApp extends ProfiMailApp {
	@Override
	public void onCreate() {
		Configuration c = new Configuration.Builder().build();
		WorkManagerImpl.setDelegate(new WorkManagerImpl(this, c, new WorkManagerTaskExecutor(c.getTaskExecutor()), true));
		super.onCreate();
	}
}
