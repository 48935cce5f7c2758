/*
 * Declares an activity that finishes itself as soon as it is created.
 */
package com.elnerel.PM.Fragment;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

}
