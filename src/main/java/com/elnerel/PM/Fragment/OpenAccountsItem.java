package com.elnerel.PM.Fragment;

import unnamed.AccountsDialog;
import app.actionbar.ActionItemBar;

/**
 * Opens the accounts dialog through the options menu's fragment.
 */
public class OpenAccountsItem extends ActionItemBar.RunnableItem {
	public final ImportMenu importMenu;

	public OpenAccountsItem(ImportMenu importMenu, int titleId, int iconId) {
		super(titleId, iconId);
		this.importMenu = importMenu;
	}

	@Override
	public void run() {
		AccountsDialog.show(importMenu.optionsMenu.fragment.getParentFragmentManager());
	}
}
