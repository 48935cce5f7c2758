/*
 * Checkable option that inverts config.sortByThreads, stops the fragment's syncer if any, resets
 * every list entry and saves the sort settings.
 */
package com.elnerel.PM.Fragment;

class SortByThreadsOption extends SortOptionsMenu.SortOptionBase  {
	final SortOptionsMenu menu;

	SortByThreadsOption(SortOptionsMenu menu, int titleRes, int iconRes) {
		menu.super(titleRes, iconRes);
		this.menu = menu;
	}

	@Override
	protected void onCheckedChanged(boolean newState) {
		// The setting is inverted rather than set from newState, so each call flips it.
		menu.fragment.app.config.sortByThreads = !menu.fragment.app.config.sortByThreads;
		if (menu.fragment.syncer != null)
		menu.fragment.syncer.stop();

		synchronized (menu.fragment) {
			// The empty-bodied loop resets each entry while holding the fragment's lock.
			for (MessageListFragment.EntryIterator it = menu.fragment.entryIterator(); it.hasNext(); (it.next()).reset()) ;
		}

		saveSortPreferences();
	}
}
