package app.x500;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * A distinguished name made from its string as Java prints a certificate's names
 * (getSubjectDN().getName(), X500Principal.getName()): the most specific part first, which is the
 * reverse of the order of the encoded name.
 */
public class X500Name extends org.bouncycastle.asn1.x500.X500Name {
	public X500Name(String dn) {
		super(reverse(BCStyle.INSTANCE.fromString(dn)));
	}

	private static RDN[] reverse(RDN[] rdns) {
		RDN[] r = new RDN[rdns.length];
		for (int i = 0; i < rdns.length; i++) r[rdns.length - 1 - i] = rdns[i];
		return r;
	}
}
