package app.asn1;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding of DER-encoded ASN.1 data, such as an attribute value given as "#hex" in a
 * distinguished name. BouncyCastle's ASN.1 reader does the decoding.
 */
public final class Asn1Decoder {
	private Asn1Decoder() {
	}

	public static class Reader {
		private final ASN1InputStream in;

		public Reader(InputStream in) {
			this.in = new ASN1InputStream(in);
		}

		/**
		 * The next object of the stream, or null at its end. Character strings (IA5, UTF-8,
		 * Printable and the others) come as Asn1Object.StringObject.
		 */
		public Asn1Object readObject() throws IOException {
			ASN1Primitive p = in.readObject();
			if (p == null) return null;
			if (p instanceof ASN1String && !(p instanceof ASN1BitString))
				return new Asn1Object.StringObject(((ASN1String) p).getString());
			return new Asn1Object();
		}
	}
}
