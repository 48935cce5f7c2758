package unnamed;

import app.actionbar.ActionItemBar;
import app.prefs.MainSettingsFragment;

import com.elnerel.PM.Fragment.AccountListFragment;
import com.elnerel.PM.R;

/**
 * Options-menu entry of the account list that opens the list of all accounts, where they are
 * reordered and enabled (the same list the settings screen offers).
 */
public class AccountListAction extends ActionItemBar.RunnableItem {
	private final AccountListFragment fragment;

	public AccountListAction(AccountListFragment fragment) {
		super(R.string.accounts, R.drawable.ic_sort);
		this.fragment = fragment;
	}

	@Override
	public void run() {
		new MainSettingsFragment.AccountListPopup(fragment.getApp()).showFolderSelect(fragment.getParentFragmentManager());
	}
}
