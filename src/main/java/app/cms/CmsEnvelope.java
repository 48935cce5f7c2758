package app.cms;

import mail.MimeEntity;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * CMS enveloped data (RFC 5652) as S/MIME sends it (application/pkcs7-mime): the content
 * encrypted with AES-256-CBC, its key encrypted to each recipient's RSA certificate.
 * BouncyCastle does the work.
 */
public class CmsEnvelope {
	private final CMSEnvelopedData data;

	CmsEnvelope(CMSEnvelopedData data) {
		this.data = data;
	}

	public byte[] getEncoded() throws IOException {
		return data.getEncoded();
	}

	/**
	 * The content of enveloped data (DER), decrypted with the key of the recipient whose
	 * certificate is given.
	 */
	public static byte[] decrypt(byte[] envelope, PrivateKey key, X509Certificate certificate) throws GeneralSecurityException {
		try {
			RecipientInformation r = new CMSEnvelopedData(envelope).getRecipientInfos().get(new JceKeyTransRecipientId(certificate));
			if (r == null) throw new GeneralSecurityException("Not encrypted for this certificate");
			return r.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider(CmsSigner.PROVIDER));
		} catch (CMSException e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}

	public static class Builder {
		private final CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();

		public void addRecipient(X509Certificate certificate) throws GeneralSecurityException {
			generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate).setProvider(CmsSigner.PROVIDER));
		}

		/** Encrypts the part as it is written, headers included. */
		public CmsEnvelope encrypt(MimeEntity content) throws GeneralSecurityException, IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			content.writeTo(out);
			try {
				return new CmsEnvelope(generator.generate(new CMSProcessableByteArray(out.toByteArray()),
						new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(CmsSigner.PROVIDER).build()));
			} catch (CMSException e) {
				throw new GeneralSecurityException(e.getMessage(), e);
			}
		}
	}
}
