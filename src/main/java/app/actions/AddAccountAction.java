/*
 * Shows a dialog where the user enters an email and password for a new account. The OK item is
 * enabled only when the trimmed email passes AppUtils.isEmail and the password is non-empty.
 * Pressing OK dismisses the dialog and then passes both values to the target AccountListFragment's
 * addNewAccount. The field contents are copied in onStop and written back in onStart, so typed
 * text survives the dialog being stopped and started again.
 */
package app.actions;

import app.actionbar.ActionItemBar;
import app.util.AppUtils;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.elnerel.PM.Fragment.AccountListFragment;
import com.elnerel.PM.R;

public class AddAccountAction extends Dialogs {

	public AddAccountAction(AccountListFragment f) {
		super(f, R.string.account_add, R.drawable.ic_plus);
	}

	@Override public void run() {
		// The dialog keeps the fragment as its target fragment so that createAccount can reach it
		// again when OK is pressed.
		AddAccountDialog dlg = new AddAccountDialog(this, (AccountListFragment)fragment);
		showDialog(((AccountListFragment)fragment).getFragmentManager(), dlg);
	}

	static public final class AddAccountDialog extends DialogBase implements TextWatcher {
		private EditText emailField;
		private EditText passwordField;
		private String savedEmail;
		private String savedPassword;

		AddAccountDialog(AddAccountAction a, AccountListFragment f) {
			super(a);
			setTargetFragment(f, 0);
		}

		/**
		 * A public no-argument constructor lets the framework re-create the fragment; the target
		 * fragment is then taken from saved fragment state.
		 */
		public AddAccountDialog() {}

		static private void submit(AddAccountDialog dlg) {
			dlg.createAccount();
		}

		private void createAccount() {
			String email = emailField.getText().toString().trim();
			// Only the email is trimmed; leading or trailing spaces in the password are kept as
			// typed.
			String password = passwordField.getText().toString();
			((AccountListFragment)getTargetFragment()).addNewAccount(email, password);
		}

		private void updateOkButton() {
			// Returns early while no item bar is set, because text-change callbacks can call this
			// method.
			if (itemBar == null) return;
			boolean isValid = AppUtils.isEmail(emailField.getText().toString().trim());
			if (isValid) isValid = passwordField.getText().length() > 0;
			itemBar.setItemCheckedById(R.string.ok, isValid);
		}

		@Override public void onStart() {
			super.onStart();
			if (savedEmail != null) {
				emailField.setText(savedEmail);
				// The whole restored text is selected, so typing replaces it.
				emailField.setSelection(0, savedEmail.length());
			}
			if (savedPassword != null) {
				passwordField.setText(savedPassword);
				passwordField.setSelection(0, savedPassword.length());
			}
			// Recomputes the OK state even when nothing was restored, so a fresh dialog starts
			// with OK unchecked.
			updateOkButton();
		}

		@Override public void onStop() {
			// Saved before super.onStop() so onStart can restore the values later.
			savedEmail = emailField.getText().toString().trim();
			savedPassword = passwordField.getText().toString();
			super.onStop();
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override public void afterTextChanged(Editable s) {
			updateOkButton();
		}

		@Override protected void initDialog(AlertDialog dialog) {
			super.initDialog(dialog);
			View v = dialog.getLayoutInflater().inflate(R.layout.account_add, null);
			emailField = v.findViewById(R.id.email);
			passwordField = v.findViewById(R.id.password);
			emailField.addTextChangedListener(this);
			passwordField.addTextChangedListener(this);
			dialog.setView(v);

			itemBar.setItems(new ActionItemBar.ItemList(new ActionItemBar.BarItem[] {
				new ActionItemBar.RunnableItem(R.string.ok, R.drawable.ic_save) {
					public void run() {
						// The dialog is dismissed before submit runs; createAccount still reads
						// the EditText fields this instance holds.
						AddAccountDialog.this.dismiss();
						submit(AddAccountDialog.this);
					}
				}
			}));
		}

	}
}
