/*
 * Activity that only shows one fixed layout resource.
 */
package com.elnerel.PM.Utils;

import android.app.Activity;
import android.os.Bundle;

public class Test extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131493083);
	}
}
