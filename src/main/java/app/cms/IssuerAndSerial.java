package app.cms;

import app.x500.X500Name;

import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;

import java.math.BigInteger;

/** The issuer's name and the serial number that together name one certificate. */
public class IssuerAndSerial extends IssuerAndSerialNumber {
	public IssuerAndSerial(X500Name issuer, BigInteger serialNumber) {
		super(issuer, serialNumber);
	}
}
