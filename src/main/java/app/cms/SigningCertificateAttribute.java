package app.cms;

import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;

/**
 * The signed attribute that names the signer's certificate to encrypt replies to
 * (SMIMEEncryptionKeyPreference, RFC 8551).
 */
public class SigningCertificateAttribute extends SMIMEEncryptionKeyPreferenceAttribute {
	public SigningCertificateAttribute(IssuerAndSerial certificate) {
		super(certificate);
	}
}
