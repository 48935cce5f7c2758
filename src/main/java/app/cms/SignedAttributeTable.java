package app.cms;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;

import java.util.Collection;

/** The signed attributes of a signer. */
public final class SignedAttributeTable {
	private SignedAttributeTable() {
	}

	/**
	 * The given attributes, plus the content type, signing time and message digest that each
	 * signature adds.
	 */
	public static class Builder extends DefaultSignedAttributeTableGenerator {
		public Builder(Collection entries) {
			super(table(entries));
		}

		private static AttributeTable table(Collection entries) {
			ASN1EncodableVector v = new ASN1EncodableVector();
			for (Object e : entries) v.add((Attribute) e);
			return new AttributeTable(v);
		}
	}
}
