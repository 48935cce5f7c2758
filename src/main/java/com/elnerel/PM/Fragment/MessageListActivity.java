/*
 * Hosts one MessageListFragment in a container and passes its key handling and folder title to the
 * activity. A fresh fragment is built from the intent extras on first creation and on each new
 * intent; after a restore the existing fragment is taken from the fragment manager.
 * returnToAccountList closes the activity and, unless the intent carries navNoSmart, reopens the
 * account list, passing the current folder when the list shows one folder.
 */
package com.elnerel.PM.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.R;

public class MessageListActivity extends BaseActivity {
	private MessageListFragment fragment; 

	/**
	 * Reads the current intent, which onNewIntent keeps up to date.
	 */
	void returnToAccountList() {
		Bundle extras = getIntent().getExtras();
		if (extras == null || !extras.containsKey("navNoSmart")) {
			Intent intent = new Intent(this, AccountListFragment.AccountListActivity.class);
			// In listMode 1 the account list is told which folder to mark active by its row id.
			if (fragment.listMode == 1) {
				Bundle bundle = new Bundle();
				bundle.putLong("activeFolder", fragment.folder.rowId);
				intent.putExtras(bundle);
			}
			// Clear-top brings an existing account list to the front and closes activities above
			// it instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_container_activity);

		FragmentManager fm = getSupportFragmentManager();
		// After a restore the framework has already re-added the fragment, so it is looked up
		// rather than added twice.
		if (savedInstanceState == null) {
			Bundle args = getIntent().getExtras();
			fragment = new MessageListFragment(args);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.fragment_container, fragment);
			ft.commit();
		} else
			fragment = (MessageListFragment) fm.findFragmentById(R.id.fragment_container);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Space is routed to the fragment's key handlers before the default dispatch, and is
		// consumed whether or not the fragment handled it.
		if (keyCode == KeyEvent.KEYCODE_SPACE) {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				onKeyDown(keyCode, event);
			else
				if (event.getAction() == KeyEvent.ACTION_UP)
					onKeyUp(keyCode, event);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (fragment.handleKeyDown(keyCode)) 
			return true;
		return super.onKeyDown(keyCode, event);
	}
	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (fragment.handleKeyUp(keyCode)) 
			return true;
		return super.onKeyUp(keyCode, event);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// returnToAccountList later depends on the extras of this newer intent.
		setIntent(intent); // to make getIntent() return new intent
		
		Bundle extras = intent.getExtras();
		// Replacing rather than adding keeps a single fragment in the container.
		fragment = new MessageListFragment(extras);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		ft.commit();
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		
		// The title stays as it is when the fragment has no folder.
		Folder2 folder = fragment.folder;
		if (folder != null)
			setTitle(folder.getName());
	}

	
	@Override
	protected void onStop() {
		super.onStop();
	}

}
