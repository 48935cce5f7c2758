package com.elnerel.PM.Fragment;

import android.content.Intent;

import com.elnerel.PM.R;
import app.actionbar.ActionItemBar;

public class ImportMenu extends ActionItemBar.SubmenuItem {
	public final AccountListFragment.OptionsMenu optionsMenu;

	public ImportMenu(AccountListFragment.OptionsMenu parent, int stringId, int icon) {
		super(stringId, icon);
		optionsMenu = parent;
	}

	/**
	 * The accounts entry is listed only when at least one account is loaded. The zip import entry
	 * is always listed.
	 */
	@Override
	public ActionItemBar.ItemList getSubmenu() {
		ActionItemBar.ItemList m = new ActionItemBar.ItemList();
		if (optionsMenu.fragment.app.accounts != null
				&& !optionsMenu.fragment.app.accounts.isEmpty())
			m.add(new OpenAccountsItem(this, R.string.accounts, R.drawable.accounts));
		m.add(new ChooseZipItem(this, R.string.import_zip, R.drawable.zip));
		return m;
	}

	/**
	 * Request 1 comes back to the fragment, which then starts an ImportSettingsFragment for the
	 * chosen file. If no app can handle the intent, a toast is shown instead.
	 */
	public final void chooseZipFile() {
		Intent it = new Intent(Intent.ACTION_GET_CONTENT);
		it.setDataAndType(null, "application/zip");
		it.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			optionsMenu.fragment.startActivityForResult(it, 1);
		} catch (Exception ex) {
			optionsMenu.fragment.app.showToast("No application found that can choose Zip file.\n" +
					"Try to install X-plore.");
		}
	}
}
