/*
 * Holds one mail address as an optional display name plus an address, and converts it between a
 * packed string, parser records and formatted display text. The packed form joins name and address
 * with a \1 character; the string constructor splits it and toPacked rebuilds it. parse accepts
 * only a single valid address, fromList drops records that have neither field, and joinAddresses
 * comma-joins formatted entries.
 */
package app.util;

import mail.AddressParser;
import mail.MessagePart;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class EmailAddress {
	public String name;
	public String address;
	
	/**
	 * With no \1 separator the whole string becomes the address and name stays null, so "a@x"
	 * round-trips through toPacked unchanged.
	 */
	public EmailAddress(String src) {
		int pos = src.indexOf('\1');
		if (pos == -1) address = src;
		else {
			name = src.substring(0, pos);
			address = src.substring(pos + 1);
		}
	}

	public EmailAddress(EmailAddress src) {
		address = src.address;
		name = src.name;
	}
	
	public EmailAddress(MessagePart pa) {
		address = pa.getAddress();
		name = pa.getName();
	}

	public EmailAddress(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public Spanned format(boolean showAddress) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (!showAddress) {
			sb.append(getDisplayName());
		} else {
			if (sb.length() > 0) sb.append(", ");
			if (name != null) sb.append(name).append(' ');
			if (!TextUtils.isEmpty(address)) {
				sb.append('<').append(address).append('>');
			}
		}
		return sb;
	}

	public String getDisplayName() {
		//noinspection ConstantConditions
		return (!TextUtils.isEmpty(name)) ? name : address;
	}

	public boolean isEmpty() {
		return address == null && name == null;
	}

	@Override
	public boolean equals(Object o) {
		EmailAddress d = (EmailAddress) o;
		return TextUtils.equals(name, d.name) &&
				TextUtils.equals(address, d.address);
	}

	public String toPacked() {
		if (name == null) return address;
		return name + '\1' + address;
	}

	public MessagePart toRecord() {
		return new MessagePart(address, name);
	}

	@Override
	public String toString() {
		if (address == null) {
			return name;
		}
		if (name == null) {
			return address;
		}
		// With both fields set, name "Ann" and address "a@x" give "Ann (a@x)".
		return name + " (" + address + ')';
	}

	/**
	 * Succeeds only when the text yields exactly one record whose address passes AppUtils.isEmail;
	 * a null list, two addresses or a failing address all throw.
	 */
	public static EmailAddress parse(String address) throws AddressParser.AddressParseException {
		List<MessagePart> lst = MessagePart.parseList(address, true);
		if (lst != null && lst.size() == 1) {
			MessagePart pa = lst.get(0);
			if (AppUtils.isEmail(pa.getAddress()))
				return new EmailAddress(pa);
		}
		throw new AddressParser.AddressParseException();
	}

	public static EmailAddress[] fromList(List<MessagePart> lst) {
		// Gives null rather than an empty array for null or empty input, yet the array can still
		// be empty if every record is dropped as empty.
		if (lst == null || lst.size() == 0) return null;
		List<EmailAddress> d = new ArrayList<EmailAddress>(lst.size());
		for (int i= 0; i < lst.size(); i++) {
			EmailAddress ad = new EmailAddress(lst.get(i));
			if (!ad.isEmpty()) d.add(ad);
		}
		return d.toArray(new EmailAddress [0]);
	}
	
	public static Spanned joinAddresses(EmailAddress ads[],
			boolean show_address) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		for (EmailAddress ea : ads) {
			Spanned a = ea.format(show_address);
			// Entries whose formatted text is empty are skipped, so no stray ", " separators are
			// added.
			if (TextUtils.isEmpty(a)) continue;
			if (sb.length() > 0) sb.append(", ");
			sb.append(a);
		}			
		return sb;
	}
}
