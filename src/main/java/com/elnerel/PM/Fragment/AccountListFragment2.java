/*
 * Shows a list of identities taken from a caller-supplied list, inside a FragmentDialog that the
 * fragment creates when the framework first asks for its layout inflater. Each Identity becomes an
 * IdentityItem row. Clicking a row, or using the add action, opens a NewAccountDialog that edits a
 * separate Identity object. When that dialog is dismissed, EditAccountDialog first copies the
 * edited fields back if changed is set. NewAccountDialog then refreshes the row, or removes an
 * identity that was never saved from both the rows and the list. After either outcome,
 * editFragment is asked to update its identities button.
 */
package com.elnerel.PM.Fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import app.actionbar.ActionItemBar;
import app.actionbar.CommandModePopup;
import app.util.AppUtils;

import com.elnerel.PM.CoreObjects.Identity;
import com.elnerel.PM.Preferences.PrefFragment;
import com.elnerel.PM.Preferences.TextPref;

import java.util.List;

public final class AccountListFragment2 extends TreeListFragment<Identity.IdentityItem> {
	/**
	 * Stored as passed in, so every add and remove here acts on the caller's list object.
	 */
	private final List accounts;
	/**
	 * Supplies the email for new identities and is told to update its identities button after each
	 * removal or accepted edit.
	 */
	protected EditAccountFragment editFragment;
	/**
	 * Created in getInflater and checked for null in the lifecycle methods. onViewCreated uses it
	 * without a check, because onGetLayoutInflater runs before the view is created.
	 */
	private FragmentDialog dialog;

	/**
	 * With no-argument construction, accounts and editFragment stay null, so onCreate pops the fragment.
	 */
	public AccountListFragment2() {
		accounts = null;
	}

	public AccountListFragment2(EditAccountFragment editFragment, List accounts) {
		this.editFragment = editFragment;
		this.accounts = accounts;
	}

	/**
	 * Lets the anonymous add item in onViewCreated reach the list.
	 */
	static List getAccounts(AccountListFragment2 fragment) {
		return fragment.accounts;
	}

	@Override
	public void onDestroyView() {
		// The view is hidden before the dialog is dismissed. Clearing the field makes a later
		// getInflater build a new dialog.
		if (dialog != null) {
			getView().setVisibility(View.GONE);
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroyView();
	}

	@Override
	public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		// Routing inflation through getInflater makes this fragment's views inflate from the
		// dialog's inflater, creating the dialog on first use.
		return getInflater();
	}

	@Override
	public LayoutInflater getInflater() {
		if (dialog == null) {
			dialog = new FragmentDialog(app, this, null);
			dialog.setupActionBar(dialog, app.getString(2131820796), 2131165492, true);
		}
		return dialog.getLayoutInflater();
	}

	@Override
	protected CommandModePopup createPopup(CommandModePopup.CommandListener listener) {
		return new CommandModePopup(getActivity(), null, listener) ;
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		// Hands this fragment to its dialog only once the dialog exists.
		if (dialog != null)
			dialog.showFragment(this);
	}

	@Override
	protected int getItemTypeCount() {
		return 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (editFragment == null || accounts == null) {
			AppUtils.popFragment(this);
			return;
		}

		// The list is raw, so each element is cast; a non-Identity element throws
		// ClassCastException. Each row is an inner IdentityItem of its Identity, bound to this
		// fragment.
		for(Object o : accounts) {
			Identity account = (Identity) o;
			Identity.IdentityItem item = account.new IdentityItem(this);
			entries.add(item);
		}
	}

	@Override
	protected void onEntryClick(Identity.IdentityItem entry, View v) {
		editAccount(entry);
	}

	public void editAccount(Identity.IdentityItem account) {
		// Passes the row as well as its Identity, so the dialog can refresh or remove that same
		// row on dismissal.
		new NewAccountDialog(account.getValue(), this, account).showDialog(getParentFragmentManager());
	}

	public void removeAccount(Identity.IdentityItem account) {
		// The row is removed and the list redrawn first. The Identity is then removed from the
		// shared list by equality, and the button count is updated last.
		entries.remove(account);
		notifyDataChanged();
		accounts.remove(account.getValue());
		editFragment.updateIdentitiesButton();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (dialog != null)
			dialog.show();
	}

	@Override
	public void onStop() {
		if (dialog != null)
			dialog.hide();

		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		dialog.getItemBar().setTitle(app.getString(2131820989));

		final ActionItemBar.ItemList items = new ActionItemBar.ItemList();
		// Add action. It creates an Identity carrying the edit fragment's account email, appends
		// it to the list and the rows, then opens the editor. If the edit is cancelled while the
		// identity is unsaved, NewAccountDialog.onDismiss removes it again.
		items.add(new ActionItemBar.RunnableItem(2131820584, 2131165309) {
			@Override
			public void run() {
				final Identity id_new = new Identity(app);
				id_new.email = editFragment.getAccount().email;
				getAccounts(AccountListFragment2.this).add(id_new);
				Identity.IdentityItem it = id_new.new IdentityItem(AccountListFragment2.this);
				entries.add(it);
				notifyDataChanged();
				editAccount(it);
			}
		});


		dialog.getItemBar().setItems(items);
	}

	/**
	 * Created with the no-argument constructor, owner stays null and onDismiss returns right after
	 * the superclass step.
	 */
	public static final class NewAccountDialog extends EditAccountDialog {
		AccountListFragment2 owner;
		Identity.IdentityItem account;

		public NewAccountDialog() {
		}

		public NewAccountDialog(Identity identity, AccountListFragment2 owner, Identity.IdentityItem account) {
			super(identity);
			this.owner = owner;
			this.account = account;
		}

		@Override
		public void onDismiss() {
			// super.onDismiss runs first, so accepted values are already copied into the Identity
			// when refreshRow redraws it.
			super.onDismiss();
			if (owner == null || owner.editFragment == null)
				return;

			if (changed) {
				owner.refreshRow(account);
				owner.editFragment.updateIdentitiesButton();
				return;
			}else {
				// cancelled: drop an identity that was never saved
				if(!originalAccount.isSaved())
					owner.removeAccount(account);
			}

		}
	}

	/**
	 * Edits a separate Identity, editedAccount, built in loadItems. originalAccount is written
	 * only in onDismiss, and only when changed is set.
	 */
	public static class EditAccountDialog extends PrefFragment {
		protected final Identity originalAccount;
		private Identity editedAccount;
		/**
		 * Tracks whether the edited email is valid, and mirrors the checked state of the OK item.
		 * The cancel item forces it to false.
		 */
		protected boolean changed;

		@Override
		protected int getIconRes() {
			return 2131165492;
		}

		@Override
		protected int getDialogTitleRes() {
			return 2131820720;
		}

		@Override
		protected void setupListView(FragmentDialog dialog) {
			super.setupListView(dialog);

			final ActionItemBar.ItemList items = new ActionItemBar.ItemList();


			final ActionItemBar.BarItem ok = new ActionItemBar.RunnableItem(2131821113, 2131165613) {
				@Override
				public void run() {
					dismissDialog();
				}
			};
			// The OK item starts invisible. updateSwitchState changes only its checked state,
			// looking it up by the same ID.
			ok.setVisible(false);
			items.add(ok);


			items.add(new ActionItemBar.RunnableItem(2131820640, 2131165326) {
				@Override
				public void run() {
					// Clearing changed before dismissing makes onDismiss copy nothing back, and
					// makes NewAccountDialog take its cancel path.
					changed = false;
					dismissDialog();
				}
			});

			dialog.getItemBar().setItems(items);
		}

		@Override
		protected void loadItems() {
			if (originalAccount == null) {
				AppUtils.popFragment(this);
				return;
			}

			// Preferences write into this new object, so originalAccount keeps its values until
			// dismissal.
			editedAccount = new Identity(originalAccount);

			TextPref pref = new TextPref(this) {
				@Override
				protected void onValueChanged(String newValue) {
					// Each preference writes one field of editedAccount, then re-runs the email
					// check that sets changed.
					EditAccountDialog.getEditedAccount(EditAccountDialog.this).email = newValue;
					EditAccountDialog.this.notifyChanged(EditAccountDialog.this);
				}
			};
			pref.setValue(originalAccount.email).setTitleRes(2131820725);
			pref.setValidator(AppUtils::isEmail);
			addItem(pref);

			pref = new TextPref(this) {
				@Override
				protected void onValueChanged(String newValue) {
					EditAccountDialog.getEditedAccount(EditAccountDialog.this).name = newValue;
					EditAccountDialog.this.notifyChanged(EditAccountDialog.this);
				}
			};
			pref.setTitleRes(2131821251);
			pref.setValue(originalAccount.name);
			addItem(pref);

			pref = new TextPref(this) {
				@Override
				protected void onValueChanged(String newValue) {
					EditAccountDialog.getEditedAccount(EditAccountDialog.this).replyTo = newValue;
					EditAccountDialog.this.notifyChanged(EditAccountDialog.this);
				}
			};
			// The reply-to address may be empty; otherwise it must pass the same email check as
			// the address.
			pref.setValidator(s -> (TextUtils.isEmpty(s)) || (AppUtils.isEmail(s)));
			pref.setTitleRes(2131821083);
			pref.setValue(originalAccount.replyTo);

			addItem(pref);
		}

		static Identity getEditedAccount(EditAccountDialog dialog) {
			return dialog.editedAccount;
		}

		static void notifyChanged(EditAccountDialog dialog) {
			dialog.updateSwitchState();
		}

		// the OK item is only offered while the edited e-mail is valid
		private void updateSwitchState() {
			// Example: the email starts valid and only the name is edited, so changed goes from
			// false to true and OK is checked. If the email is then edited to text isEmail
			// rejects, changed returns to false and OK is unchecked. The bar is touched only when
			// the state flips.
			if (!AppUtils.isEmail(editedAccount.email)) {
				if (changed) {
					changed = false;
					prefDialog.getItemBar().setItemCheckedById(2131821113, false);
				}
			} else if (!changed) {
				changed = true;
				prefDialog.getItemBar().setItemCheckedById(2131821113, true);
			}
		}

		@Override
		public void onDismiss() {
			super.onDismiss();
			if (changed) {
				// For an identity not yet saved, an invalid email copies nothing and clears
				// changed, so NewAccountDialog.onDismiss removes it.
				if (!originalAccount.isSaved() && !AppUtils.isEmail(editedAccount.email)) {
					changed = false;
					return;
				}
				originalAccount.name = editedAccount.name;
				originalAccount.email = editedAccount.email;
				originalAccount.replyTo = editedAccount.replyTo;
			}
		}

		/**
		 * Used when the framework re-creates the dialog. originalAccount is null, so loadItems
		 * pops the fragment.
		 */
		public EditAccountDialog() {
			this.originalAccount = null;
		}

		EditAccountDialog(Identity originalAccount) {
			this.originalAccount = originalAccount;
		}
	}
}
