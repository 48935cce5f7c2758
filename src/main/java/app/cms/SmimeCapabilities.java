package app.cms;

import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;

/**
 * The content ciphers a signer announces it can decrypt, strongest first; CmsEnvelope uses the
 * first.
 */
public class SmimeCapabilities extends SMIMECapabilityVector {
	public SmimeCapabilities() {
		addCapability(SMIMECapability.aES256_CBC);
		addCapability(SMIMECapability.aES128_CBC);
		addCapability(SMIMECapability.dES_EDE3_CBC);
	}
}
