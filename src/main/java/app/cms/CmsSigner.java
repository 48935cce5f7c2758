package app.cms;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;

/** CMS signed data (RFC 5652) as S/MIME sends it; BouncyCastle does the work. */
public class CmsSigner {
	/**
	 * Used as an object, not by name: Android's own, smaller provider is registered as "BC".
	 */
	static final Provider PROVIDER = new BouncyCastleProvider();

	private final CMSSignedData data;

	CmsSigner(CMSSignedData data) {
		this.data = data;
	}

	/** The DER encoding, the content of an application/pkcs7-signature part. */
	public byte[] toBytes() throws IOException {
		return data.getEncoded();
	}

	public static class Builder {
		private final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

		/**
		 * Signs with SHA-256, the micalg that MailMessage announces. Null attribute tables leave
		 * those attributes out.
		 */
		public void addSigner(PrivateKey key, X509Certificate certificate, CMSAttributeTableGenerator signedAttributes,
				CMSAttributeTableGenerator unsignedAttributes) throws GeneralSecurityException {
			String alg = key.getAlgorithm();
			if (alg.equals("EC")) alg = "ECDSA";
			try {
				ContentSigner signer = new JcaContentSignerBuilder("SHA256with" + alg).setProvider(PROVIDER).build(key);
				JcaSignerInfoGeneratorBuilder b = new JcaSignerInfoGeneratorBuilder(
						new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build());
				if (signedAttributes != null) b.setSignedAttributeGenerator(signedAttributes);
				if (unsignedAttributes != null) b.setUnsignedAttributeGenerator(unsignedAttributes);
				generator.addSignerInfoGenerator(b.build(signer, certificate));
			} catch (OperatorCreationException e) {
				throw new GeneralSecurityException(e.getMessage(), e);
			}
		}

		/** Certificates sent with the signature, so that the reader can check it. */
		public void addCertificates(CertStore certificates) throws GeneralSecurityException {
			try {
				generator.addCertificates(new JcaCertStore(certificates.getCertificates(null)));
			} catch (CMSException e) {
				throw new GeneralSecurityException(e.getMessage(), e);
			}
		}

		/**
		 * Signs the bytes the content writes; encapsulate puts them into the signed data, else
		 * the signature is detached (multipart/signed).
		 */
		public CmsSigner sign(ContentSource content, boolean encapsulate) throws GeneralSecurityException, IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			content.writeTo(out);
			try {
				return new CmsSigner(generator.generate(new CMSProcessableByteArray(out.toByteArray()), encapsulate));
			} catch (CMSException e) {
				throw new GeneralSecurityException(e.getMessage(), e);
			}
		}
	}
}
