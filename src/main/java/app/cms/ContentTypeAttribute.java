package app.cms;

import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;

/** The signed attribute that carries the S/MIME capabilities (RFC 8551). */
public class ContentTypeAttribute extends SMIMECapabilitiesAttribute {
	public ContentTypeAttribute(SmimeCapabilities capabilities) {
		super(capabilities);
	}
}
