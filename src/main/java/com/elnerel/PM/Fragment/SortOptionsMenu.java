/*
 * Builds the sort submenu: one option per AppConfig.SortOrder, with the current order checked.
 * Outside list mode 5, it adds threads and starred-first checkboxes holding the current config
 * values. Every option persists its change through the shared saveSortPreferences.
 */
package com.elnerel.PM.Fragment;

import android.content.SharedPreferences;

import app.actionbar.ActionItemBar;
import app.prefs.AppConfig;

class SortOptionsMenu extends ActionItemBar.SubmenuItem {
	final MessageListFragment fragment;

	SortOptionsMenu(MessageListFragment fragment, int titleRes, int iconRes) {
		super(titleRes, iconRes);
		this.fragment = fragment;
	}

	/**
	 * An inner class, so subclasses reach the fragment through their enclosing menu; they
	 * construct it with menu.super.
	 */
	abstract class SortOptionBase extends ActionItemBar.CheckableItem {
		SortOptionBase(int title, int icon) {
			super(title, icon);
		}

		void saveSortPreferences() {
			// All three sort settings are written together, whichever option changed. apply()
			// stores them asynchronously, and app.postEmpty(21) is then called.
			final SharedPreferences.Editor prefs = fragment.app.getSettingsPrefs().edit();
			prefs.putString("sortOrder", fragment.app.config.sortOrder.key);
			prefs.putBoolean("sortByThreads", fragment.app.config.sortByThreads);
			prefs.putBoolean("sortStarredFirst", fragment.app.config.sortStarredFirst);
			prefs.apply();
			fragment.app.postEmpty(21);
		}
	}

	@Override
	public ActionItemBar.ItemList getSubmenu() {
		// A new list is built on each call, so the checked marks follow the config as it stands at
		// that moment.
		final ActionItemBar.ItemList sl = new ActionItemBar.ItemList();

		for (AppConfig.SortOrder o : AppConfig.SortOrder.values()) {
			final ActionItemBar.CheckableItem b = new SortOrderOption(this, o.labelRes, 0, o);
			b.expanded = true;
			if (fragment.app.config.sortOrder == o)
				b.checked = true;
			sl.add(b);
		}
		// thread and starred sorting are not offered in list mode 5
		if (fragment.listMode != 5) {
			ActionItemBar.CheckableItem b = new SortByThreadsOption(this, 2131821174, 2131165642);
			b.checked = fragment.app.config.sortByThreads;
			sl.add(b);

			b = new SortStarredFirstOption(this, 2131821176, 2131165639);
			b.checked = fragment.app.config.sortStarredFirst;
			sl.add(b);
		}
		return sl;
	}
}
