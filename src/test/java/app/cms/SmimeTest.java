/*
 * Creates a CA and an end-entity certificate once for the class, then tests two CMS paths. In the
 * first, a multipart/signed message is written and parsed back. Its detached signature is checked
 * with Bouncy Castle against the first part's bytes and its encryption key preference attribute is
 * read. Changing one word of the content must then make verification fail. In the second, a part
 * enveloped for the end-entity certificate is opened with that certificate's key and refused with
 * the CA key. SignatureSource computes the signature only when the signature part's stream is
 * read.
 */
package app.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.x500.X500Name;

import mail.DataContent;
import mail.Message2;
import mail.MimeBodyPart;
import mail.MimeEntity;
import mail.MimeMultipart;
import mail.MimeTypes.ContentType;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.smime.SMIMEAttributes;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/** Signing and encrypting a MIME part the way MailMessage's SignedPart and EncryptedPart do. */
public class SmimeTest {
    /**
     * Set by makeCertificates before any test runs. caKeys sign both certificates, and keys
     * belongs to the end-entity certificate that signs and receives mail.
     */
    private static KeyPair caKeys, keys;
    private static X509Certificate caCert, cert;

    /**
     * Issues an X.509 v3 certificate signed by issuerKey with SHA256withRSA; validity begins at
     * the epoch and ends at a fixed later instant, and serial becomes the certificate's serial
     * number.
     */
    private static X509Certificate certificate(org.bouncycastle.asn1.x500.X500Name issuer, PrivateKey issuerKey,
            org.bouncycastle.asn1.x500.X500Name subject, PublicKey key, long serial) throws Exception {
        X509CertificateHolder h = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial), new Date(0),
                new Date(4102444800000L), subject, key).build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey));
        return new JcaX509CertificateConverter().getCertificate(h);
    }

    @BeforeClass
    public static void makeCertificates() throws Exception {
        // Both key pairs come from this one 2048-bit RSA generator.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        caKeys = kpg.generateKeyPair();
        keys = kpg.generateKeyPair();
        org.bouncycastle.asn1.x500.X500Name ca = new X500NameBuilder().addRDN(BCStyle.C, "DE").addRDN(BCStyle.O, "Test Org")
                .addRDN(BCStyle.CN, "Test CA").build();
        // Self-signed: the CA name is both issuer and subject, and the CA's own private key signs
        // it.
        caCert = certificate(ca, caKeys.getPrivate(), ca, caKeys.getPublic(), 1);
        // Issued by the CA name and key, with an email attribute in the subject; serial 77 is
        // checked again when the signature's attributes are read back.
        cert = certificate(ca, caKeys.getPrivate(), new X500NameBuilder().addRDN(BCStyle.O, "Test Org").addRDN(BCStyle.CN, "Alice")
                .addRDN(BCStyle.E, "alice@example.com").build(), keys.getPublic(), 77);
    }

    /**
     * A text/plain body part with no session; the null argument is cast only to pick the
     * constructor.
     */
    private static MimeBodyPart textPart(String text) {
        MimeBodyPart part = new MimeBodyPart((mail.MailSession) null);
        part.setContent(text, null, "plain");
        return part;
    }

    /**
     * Serializes the entity with its headers, as it would be sent.
     */
    private static byte[] bytes(MimeEntity e) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        e.writeTo(out);
        return out.toByteArray();
    }

    /** The signature part of a multipart/signed, as MailMessage.SignedPart makes it. */
    private static class SignatureSource implements DataContent.Body, ContentSource {
        /**
         * The part the signature covers; writeTo hands out its bytes, not the signature's.
         */
        final MimeEntity content;
        final CmsSigner.Builder signer = new CmsSigner.Builder();

        /**
         * Sets up one signer with the end-entity key and certificate plus two signed attributes:
         * one built from SmimeCapabilities, one from the issuer-and-serial id. Both certificates
         * are added so a verifier can find the signer's certificate inside the signature.
         */
        SignatureSource(MimeEntity content) throws Exception {
            this.content = content;
            CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(cert, caCert)));
            // Names the certificate by its issuer's distinguished name string and its serial
            // number.
            IssuerAndSerial sid = new IssuerAndSerial(new X500Name(cert.getIssuerDN().getName()), cert.getSerialNumber());
            AbstractCollection entries = new AttributeList.Entries();
            entries.add(new ContentTypeAttribute(new SmimeCapabilities()));
            entries.add(new SigningCertificateAttribute(sid));
            signer.addSigner(keys.getPrivate(), cert, new SignedAttributeTable.Builder(entries), null);
            signer.addCertificates(certs);
        }

        @Override
        public InputStream openStream() throws IOException {
            try {
                return new ByteArrayInputStream(signer.sign(this, false).toBytes());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        public ContentType getContentType() {
            return new ContentType("application", "pkcs7-signature");
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            content.writeTo(out);
        }
    }

    /**
     * Reads the part's data with the transfer encoding removed, giving the raw signature bytes
     * rather than their encoded text.
     */
    private static byte[] decoded(MimeEntity part) throws Exception {
        InputStream in = part.getDataHandler().getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Detached verification: the content bytes come in separately from the signature. The first
     * signer's certificate is looked up among the certificates embedded in the signature by its
     * signer id. Returns the signer only when verify succeeds; any exception, such as a parse
     * error or a missing certificate, gives null, so the tamper check can just assert null.
     */
    private static SignerInformation verifiedSigner(byte[] content, byte[] signature) {
        try {
            CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(content), signature);
            SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder h = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
            return si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(CmsSigner.PROVIDER).build(h)) ? si : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void signedMessageVerifiesAndATamperedOneFails() throws Exception {
        MimeBodyPart signed = textPart("Signed text\nsecond line");
        MimeBodyPart signature = new MimeBodyPart((mail.MailSession) null);
        signature.setBodySource(new SignatureSource(signed));
        // The protocol and micalg parameters announce the signature type and its digest to a
        // reader.
        MimeMultipart mm = new MimeMultipart(null, "signed");
        mm.setParam("protocol", "application/pkcs7-signature");
        mm.setParam("micalg", "sha-256");
        mm.addPart(signed);
        mm.addPart(signature);
        Message2 msg = new Message2((mail.MailSession) null);
        msg.setBody(mm);
        byte[] wire = bytes(msg);

        // read back as a reader gets it: the signature covers the first part as it was sent
        MimeMultipart read = (MimeMultipart) new Message2(null, new ByteArrayInputStream(wire)).getDataHandler().getContent();
        // The covered part is serialized from the parsed message, headers included, because the
        // signature is checked against the bytes as they arrived.
        byte[] content = bytes(read.getBodyPart(0));
        byte[] sig = decoded(read.getBodyPart(1));
        SignerInformation si = verifiedSigner(content, sig);
        assertNotNull(si);
        assertEquals("2.16.840.1.101.3.4.2.1", si.getDigestAlgOID());

        // the encryption key preference names the signer's certificate by its issuer and serial
        ASN1TaggedObject pref = (ASN1TaggedObject) si.getSignedAttributes().get(SMIMEAttributes.encrypKeyPref).getAttrValues().getObjectAt(0);
        // The tagged value is implicitly tagged, so the inner sequence is taken with explicit set
        // to false before reading issuer and serial from it.
        IssuerAndSerialNumber named = IssuerAndSerialNumber.getInstance(ASN1Sequence.getInstance(pref, false));
        // Compared as X500Principal objects, so both issuer names are judged in the same form.
        assertEquals(cert.getIssuerX500Principal(), new X500Principal(named.getName().getEncoded()));
        assertEquals(cert.getSerialNumber(), named.getSerialNumber().getValue());

        // ISO-8859-1 maps each byte to one char and back, so the result differs from the content
        // only in the one swapped letter and keeps its length.
        byte[] tampered = new String(content, StandardCharsets.ISO_8859_1).replace("Signed text", "Signed test").getBytes(StandardCharsets.ISO_8859_1);
        assertNull(verifiedSigner(tampered, sig));
    }

    @Test
    public void encryptedPartDecryptsOnlyWithTheRecipientsKey() throws Exception {
        // An envelope with a single recipient, the end-entity certificate.
        CmsEnvelope.Builder envelope = new CmsEnvelope.Builder();
        envelope.addRecipient(cert);
        byte[] encrypted = envelope.encrypt(textPart("Secret text")).getEncoded();
        // The ciphertext must not hold the plaintext word in the clear.
        assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("Secret"));

        // The decrypted bytes are a MIME entity, parsed again to reach its text content.
        byte[] plain = CmsEnvelope.decrypt(encrypted, keys.getPrivate(), cert);
        assertEquals("Secret text", new Message2(null, new ByteArrayInputStream(plain)).getDataHandler().getContent());

        try {
            // The CA is not a recipient, so decrypt must throw GeneralSecurityException; any other
            // exception propagates and fails the test.
            CmsEnvelope.decrypt(encrypted, caKeys.getPrivate(), caCert);
            fail("decrypted without being a recipient");
        } catch (GeneralSecurityException expected) {
        }
    }

}
