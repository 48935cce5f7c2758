/*
 * Installs the error reporter for the whole application when this Activity is created, using a
 * listener tied to this Activity.
 */
package org.acra;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class Test extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Passes the application-wide context to install, while the listener gets this Activity
		// itself.
		ErrorReporter.install(getApplication(), new ReportListener(this));
	}

	public static class App extends Application {
	}

}
