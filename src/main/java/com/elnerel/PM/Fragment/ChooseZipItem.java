/*
 * A menu entry of the import submenu which, when run, asks its ImportMenu to open a system picker
 * for a Zip file.
 */
package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;

public class ChooseZipItem extends ActionItemBar.RunnableItem {
	public final ImportMenu importMenu;

	public ChooseZipItem(ImportMenu importMenu, int titleId, int iconId) {
		super(titleId, iconId);
		this.importMenu = importMenu;
	}

	@Override
	public void run() {
		importMenu.chooseZipFile();
	}
}
