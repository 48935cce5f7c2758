package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;

/**
 * Opens the export of the settings through the options menu's fragment.
 */
public class OpenAccountsItem extends ActionItemBar.RunnableItem {
	public final ImportMenu importMenu;

	public OpenAccountsItem(ImportMenu importMenu, int titleId, int iconId) {
		super(titleId, iconId);
		this.importMenu = importMenu;
	}

	@Override
	public void run() {
		ExportFragment.show(importMenu.optionsMenu.fragment.getParentFragmentManager());
	}
}
