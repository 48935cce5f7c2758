/*
 * Email address value extended with a length, a text and raw bytes, each final and set only in the
 * constructor.
 */
package com.elnerel.PM.Fragment;

import app.util.EmailAddress;

class MessageBodyPart extends EmailAddress {
	final long length;
	final CharSequence text;
	final byte[] bytes;

	MessageBodyPart(String given, String address, long length, CharSequence text, byte[] bytes) {
		super(given, address);
		this.length = length;
		this.text = text;
		this.bytes = bytes;
	}

}
