/*
 * Lists the public or private certificates from app.syncHelper, as the privateCerts argument
 * chooses, and shows itself inside a FragmentDialog instead of an activity's layout. getInflater
 * creates that dialog lazily when the fragment asks for its inflater, so it exists before
 * onActivityCreated, onStart and onStop use it. An import runs from ImportAction's file picker,
 * through onActivityResult, to the password prompt and then to importPkcs12.
 */
package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;
import app.actions.Dialogs;
import app.cert.CertificateStore;
import app.cert.ListItem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.elnerel.PM.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * The stored S/MIME certificates in a dialog: the public ones, or the private keys. A tap shows a
 * certificate, its box opens its commands (trust for accounts, delete), and the private list
 * imports a PKCS12 file.
 */
public class CertificateListFragment extends TreeListFragment<ListItem> implements FragmentDialog.DialogActionListener {
	public boolean privateCerts;
	private FragmentDialog dialog;

	public CertificateListFragment() {}

	/** publicCerts: true lists the public keys, false the private keys (the settings' items pass so). */
	public static void showList(FragmentManager fm, boolean publicCerts) {
		CertificateListFragment f = new CertificateListFragment();
		Bundle args = new Bundle();
		// The flag is inverted here: showList(fm, true) stores privateCerts = false.
		args.putBoolean("privateCerts", !publicCerts);
		f.setArguments(args);
		fm.beginTransaction().add(f, "Certificates").commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requireArguments throws when the fragment was not given arguments, so it has to be
		// created through showList.
		privateCerts = requireArguments().getBoolean("privateCerts");
		CertificateStore store = app.syncHelper;
		for (Object o : privateCerts ? store.getPrivateCerts() : store.getPublicCerts()) {
			CertificateStore.CertEntry e = (CertificateStore.CertEntry) o;
			// Each store entry is wrapped in a CertItem built as an inner instance of that entry.
			entries.add(e.new CertItem(this, e.certificate, true));
		}
	}

	@Override
	protected int getItemTypeCount() {
		return 1;
	}

	@Override
	protected void onEntryClick(ListItem entry, View view) {
		CertificateStore.CertEntry.CertItem item = (CertificateStore.CertEntry.CertItem) entry;
		new CertificateInfoDialog(item.certificate, privateCerts).show(getParentFragmentManager(), "Certificate Viewer");
	}

	public void clearSelection() {
		cancelPendingUndo();
	}

	public void deleteItem(CertificateStore.CertEntry.CertItem item) {
		CertificateStore.CertEntry e = item.getValue();
		// The store entry is removed before the list item, and isPrivate decides which of the two
		// casts and delete calls applies.
		if (e.isPrivate())
			app.syncHelper.deletePrivateCert((CertificateStore.PrivateCertEntry) e);
		else
			app.syncHelper.deletePublicCert((CertificateStore.PublicCertEntry) e);
		removeEntry(item);
	}

	/**
	 * Stores the key and chain of the file under the certificate's own e-mail address and lists it.
	 */
	public void importPkcs12(Uri uri, String password) {
		// try-with-resources closes the stream even when parsing fails. On an IOException or
		// GeneralSecurityException, only the message is shown as a toast, and nothing is saved or
		// listed.
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			CertificateStore.PrivateCertEntry e = new CertificateStore.PrivateCertEntry(app, in, password);
			// The entry is saved under the e-mail address taken from its own certificate, not one
			// the user enters.
			app.syncHelper.savePrivateCert(e, CertificateStore.getEmailAddress(e.certificate));
			entries.add(e.new CertItem(this, e));
			// Adding to entries does not refresh the view by itself, so the list is redrawn here.
			notifyDataChanged();
		} catch (IOException | GeneralSecurityException ex) {
			app.showToast(ex.getMessage());
		}
	}

	private class ImportAction extends Dialogs {
		ImportAction() {
			super(CertificateListFragment.this, R.string.import_pkcs12, R.drawable.ic_add);
		}

		@Override
		public void run() {
			Intent it = new Intent(Intent.ACTION_GET_CONTENT);
			it.setType("application/x-pkcs12");
			it.addCategory(Intent.CATEGORY_OPENABLE);
			// Request code 1 must match the check in onActivityResult.
			startActivityForResult(it, 1);
		}

		void askPassword(final Uri uri) {
			showTextEnterDialog(this, getParentFragmentManager(), new TextEnterCallback() {
				@Override
				public void onResult(String text) {
					importPkcs12(uri, text);
				}

				@Override
				public boolean isValid(CharSequence text) {
					// Any text is accepted, including an empty password.
					return true;
				}
			}, getString(R.string.password), "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick that returns data continues. A fresh ImportAction is made just to
		// reach askPassword.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null)
			new ImportAction().askPassword(data.getData());
	}

	// Hosted in a FragmentDialog, as the folder pickers are.

	@Override
	public LayoutInflater getInflater() {
		// The dialog is built once and then reused on every call. onGetLayoutInflater routes here
		// before the view is created.
		if (dialog == null) {
			dialog = new FragmentDialog(app, this, this);
			dialog.setupActionBar(dialog, getString(privateCerts ? R.string.private_keys : R.string.public_keys),
					privateCerts ? R.drawable.ic_key : R.drawable.ic_certificate, true);
			// Only the private-key list offers the PKCS12 import item.
			if (privateCerts)
				dialog.getItemBar().setItems(new ActionItemBar.ItemList(new ImportAction()));
		}
		return dialog.getLayoutInflater();
	}

	@Override
	public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		return getInflater();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dialog.showFragment(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		dialog.show();
	}

	@Override
	public void onStop() {
		dialog.hide();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// After dismissal the field is cleared, so a later getInflater builds a new dialog.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onAccept() {
		// Accept only closes the dialog, and cancel and dismiss do nothing.
		dialog.dismiss();
	}

	@Override
	public void onCancel() {}

	@Override
	public void onDismiss() {}
}
