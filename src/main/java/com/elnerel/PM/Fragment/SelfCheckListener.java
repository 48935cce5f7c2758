package com.elnerel.PM.Fragment;

import unnamed.SelfCheck;

/**
 * All callbacks ignore their results, and the activity argument is not kept.
 */
public class SelfCheckListener implements SelfCheck.Listener {
	public SelfCheckListener(AccountListFragment.AccountListActivity activity){}

	@Override
	public void onProgress(int percent) {
	}

	@Override
	public void onResult(boolean success) {
	}

	@Override
	public void onError(String err) {
	}
}
