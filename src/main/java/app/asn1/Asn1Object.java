package app.asn1;

/**
 * One decoded ASN.1 object, as Asn1Decoder.Reader returns it.
 */
public class Asn1Object {
	Asn1Object() {
	}

	/** A character string. */
	public static class StringObject extends Asn1Object {
		private final String string;

		StringObject(String string) {
			this.string = string;
		}

		public String getString() {
			return string;
		}
	}
}
