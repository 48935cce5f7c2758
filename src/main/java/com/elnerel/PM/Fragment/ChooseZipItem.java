package com.elnerel.PM.Fragment;

import unnamed.MenuModel;

/**
 * Menu entry that starts the zip file chooser.
 */
public class ChooseZipItem extends MenuModel.Action {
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
