/*
 * Submenu choice for one sort order. Selecting it stores that order in the config and saves the
 * sort settings.
 */
package com.elnerel.PM.Fragment;

import app.prefs.AppConfig;

class SortOrderOption extends SortOptionsMenu.SortOptionBase {

	final AppConfig.SortOrder sortOrder;
	final SortOptionsMenu menu;

	SortOrderOption(SortOptionsMenu menu, int titleRes, int iconRes, AppConfig.SortOrder sortOrder) {
		menu.super(titleRes, iconRes);
		this.menu = menu;
		this.sortOrder = sortOrder;
	}

	@Override
	protected void onCheckedChanged(boolean newState) {
		// Choosing the order already in effect returns without saving.
		if (menu.fragment.app.config.sortOrder == sortOrder)
			return;
		menu.fragment.app.config.sortOrder = sortOrder;
		saveSortPreferences();
	}
}
