/*
 * Shows an X.509 certificate's details as a read-only list inside a dialog. The certificate and a
 * trust flag come in through the constructor. onCreate calls populateDetails, which turns subject,
 * issuer, validity, serial, alternative names, algorithms and key usages into label/value rows in
 * the shared items list. initDialog then picks the icon by the trust flag and puts a ListView,
 * backed by InfoAdapter reading that same list, into the dialog. DialogFragment runs onCreate
 * before onCreateDialog, so the rows exist before the adapter reads them.
 */
package com.elnerel.PM.Fragment;

import app.util.AppUtils;
import app.util.BaseDialogFragment;
import app.x500.DnUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elnerel.PM.R;

import java.math.BigInteger;
import java.security.Key;
import java.security.Principal;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CertificateInfoDialog extends BaseDialogFragment {
	private final X509Certificate certificate;
	private final boolean trusted;
	/**
	 * Label/value rows built by populateDetails and read by InfoAdapter; each element is an
	 * InfoItem.
	 */
	private final List items = new ArrayList();

	private static class InfoItem {
		final String label;
		final Object value;

		public InfoItem(String label, Object value) {
			this.label = label;
			this.value = value;
		}
	}

	/**
	 * Leaves the certificate null, so onCreate pops the fragment instead of filling the list, and
	 * initDialog returns early.
	 */
	public CertificateInfoDialog() { trusted = false; certificate = null; }

	/**
	 * The trusted flag only picks the title icon; nothing here checks the certificate.
	 */
	public CertificateInfoDialog(X509Certificate certificate, boolean trusted) {
		this.certificate = certificate;
		this.trusted = trusted;
	}

	// Bytes as colon-separated upper-case hex pairs
	private static String formatSerialNumber(BigInteger biSerial) {
		// toByteArray gives two's-complement bytes with the sign byte kept, so a serial of 255
		// becomes bytes 00 FF and prints as 00:FF.
		byte[] keyIdentifier = biSerial.toByteArray();
		StringBuilder result = new StringBuilder();
		for (int n : keyIdentifier) {
			if (result.length() > 0) result.append(':');
			// Bytes are signed, so masking turns -1 into 255 and it prints as FF rather than a
			// sign-extended value.
			result.append(String.format("%02X", n & 0xFF));
		}
		return result.toString();
	}

	/**
	 * Adapter over items in which every row is disabled, so the list shows data but reacts to no
	 * taps.
	 */
	private class InfoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public InfoItem getItem(int position) {
			return (InfoItem) items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused; only a fresh one is inflated, using the dialog's
			// inflater.
			if (convertView == null) {
				LayoutInflater inflater = getDialog().getLayoutInflater();
				convertView = inflater.inflate(R.layout.cert_info_item, parent, false);
			}

			InfoItem item = getItem(position);
			((TextView) convertView.findViewById(R.id.label)).setText(item.label);
			((TextView) convertView.findViewById(R.id.value)).setText(item.value.toString());

			return convertView;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}

	/**
	 * Runs from onCreate with a non-null certificate and appends rows in display order; optional
	 * sections add no row when absent.
	 */
	private void populateDetails() {
		X509Certificate cert = certificate;

		items.add(new InfoItem("Subject", formatPrincipal(cert.getSubjectDN())));
		items.add(new InfoItem("Issuer", formatPrincipal(cert.getIssuerDN())));
		items.add(new InfoItem("Valid from", cert.getNotBefore()));
		items.add(new InfoItem("Valid to", cert.getNotAfter()));
		items.add(new InfoItem("Serial number", formatSerialNumber(cert.getSerialNumber())));

		// Each alternative name is a list holding a type code and then a value; codes 0 to 8 get
		// labels and other codes are skipped. Any exception here, including one from a certificate
		// without this extension, is printed, and the later rows are still added.
		try {
			Collection<List<?>> names = cert.getSubjectAlternativeNames();
			StringBuilder sb = new StringBuilder();
			for (List nameEntry : names) {
				if (nameEntry.size() < 2) continue;
				String name = null;
				switch ((Integer) nameEntry.get(0)) {
					case 0:
						name = "Another name";
						break;
					case 1:
						name = "Email";
						break;
					case 2:
						name = "DNS";
						break;
					case 3:
						name = "x400 Address";
						break;
					case 4:
						name = "Directory name";
						break;
					case 5:
						name = "Edi Party Name";
						break;
					case 6:
						name = "URI";
						break;
					case 7:
						name = "IP address";
						break;
					case 8:
						name = "RID";
						break;
				}
				if (name != null) {
					if (sb.length() > 0) sb.append(", ");
					sb.append(name);
					sb.append(": ");
					// A single value is appended directly; longer entries print the rest as a
					// list, e.g. [a, b].
					if (nameEntry.size() == 2) sb.append(nameEntry.get(1));
					else sb.append(nameEntry.subList(1, nameEntry.size()));
				}
			}

			if (sb.length() > 0) {
				items.add(new InfoItem("Subject alternative names", sb));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		items.add(new InfoItem("Signature algorithm", cert.getSigAlgName()));
		Key key = cert.getPublicKey();

		// Only RSA keys get a size: a 2048-bit modulus gives "RSA (2048 bit)". Locale.US keeps the
		// digits ASCII.
		String keyAlg = key.getAlgorithm();
		if (key instanceof RSAPublicKey) {
			RSAPublicKey rsaKey = (RSAPublicKey) key;
			int bitLen = rsaKey.getModulus().bitLength();
			keyAlg += String.format(Locale.US, " (%d bit)", bitLen);
		}

		items.add(new InfoItem("Public key", keyAlg));

		boolean[] keyUsage = cert.getKeyUsage();
		// A missing extension gives null and no row. The first nine flags are read by index, and
		// the row is added even when none is set, which leaves an empty value.
		if (keyUsage != null && keyUsage.length >= 9) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 9; i++) {
				if (keyUsage[i]) {
					String str = null;
					switch (i) {
						case 0:
							str = "Digital signature";
							break;
						case 1:
							str = "Non-repudiation";
							break;
						case 2:
							str = "Key encipherment";
							break;
						case 3:
							str = "Data encipherment";
							break;
						case 4:
							str = "Key agreement";
							break;
						case 5:
							str = "Certificate signing";
							break;
						case 6:
							str = "CRL signing";
							break;
						case 7:
							str = "Encipher only";
							break;
						case 8:
							str = "Decipher only";
							break;
					}
					if (str != null) {
						if (sb.length() > 0) sb.append("\n");
						sb.append(str);
					}
				}
			}

			items.add(new InfoItem("Key Usage", sb));
		}

		// Known identifiers become labels, one per line; any other identifier is logged and shown
		// as-is.
		try {
			List<String> keyUsageList = cert.getExtendedKeyUsage();
			if (keyUsageList != null && !keyUsageList.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String str : keyUsageList) {
					if (sb.length() > 0) sb.append("\n");
					if (str.equals("1.3.6.1.5.5.7.3.2")) str = "SSL client certificate";
					else if (str.equals("1.3.6.1.5.5.7.3.4")) str = "Email protection";
					else if (str.equals("1.3.6.1.5.5.7.3.7")) str = "IP security user";
					else if (str.equals("1.3.6.1.4.1.311.20.2.2")) str = "Smart Card Logon";
					else if (str.equals("")) str = "";
					else {
						AppUtils.logDebug("Ext key usage: " + str);
					}
					sb.append(str);
				}

				items.add(new InfoItem("Extended key usage", sb));
			}
		} catch (CertificateParsingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits the distinguished name with DnUtils and writes one key=value line per entry, in the
	 * map's iteration order.
	 */
	private static String formatPrincipal(Principal principal) {
		Map<String, String> map = DnUtils.parseDn(principal.getName());
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (sb.length() > 0) sb.append("\n");
			sb.append(e.getKey());
			sb.append("=");
			sb.append(e.getValue());
		}
		return sb.toString();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The Builder is itself the dialog: initDialog configures it and it is returned directly.
		BaseDialogFragment.Builder b = new Builder(this);
		initDialog(b);
		return b;
	}

	@Override
	protected void initDialog(AlertDialog dialog) {
		// Nothing is shown without a certificate; onCreate has already asked for this fragment to
		// be popped.
		if (certificate == null) return;

		int iconId = trusted
			? R.drawable.certificate_trusted
			: R.drawable.certificate_untrusted;

		int titleId = R.string.certificate;

		setIconAndTitle(dialog, iconId, titleId);

		final FragmentActivity context = getActivity();
		// Created in code as the dialog's only content; InfoAdapter reads the rows added in
		// onCreate.
		ListView lv = new ListView(context);
		dialog.setView(lv);
		lv.setClickable(false);

		lv.setAdapter(new InfoAdapter());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An instance made with no arguments has no certificate, so it is removed instead of
		// shown.
		if (certificate == null) AppUtils.popFragment(this);
		else populateDetails();
	}
}
