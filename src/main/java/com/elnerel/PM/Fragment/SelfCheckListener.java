/*
 * The listener that the account list activity's self check hands to DbChecker to receive its
 * progress, finish and error-count callbacks.
 */
package com.elnerel.PM.Fragment;

import app.util.DbChecker;

public class SelfCheckListener implements DbChecker.CheckListener {
	public SelfCheckListener(AccountListFragment.AccountListActivity activity){}

	@Override
	public void onProgress(String action) {
	}

	@Override
	public void onFinished(boolean withErrors) {
	}

	@Override
	public void onErrorCount(int count) {
	}
}
