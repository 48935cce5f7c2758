/*
 * Tests how message bodies are taken apart and how quotes are marked. message turns MIME text into
 * a Message2. QuoteUtils.SmimeParser walks its parts to pick the body, inline parts and
 * attachments and to check S/MIME signatures. QuoteUtils.split marks the quoted lines of a plain
 * reply with QuoteSpans. HtmlParser and HtmlEncoder convert between HTML and spanned text. The
 * signature test makes a self-signed RSA certificate and signs a part with BouncyCastle, once
 * detached and once with the content inside.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;

import app.html.HtmlEncoder;
import app.html.HtmlParser;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import mail.Message2;
import text.QuoteSpan2;

/** Message bodies: the body and parts of a message, and the quotes of a plain reply. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuoteUtilsTest {
    private static Message2 message(String mime) throws Exception {
        // The MIME text is written with \n and turned into the CRLF line ends MIME uses.
        // ISO-8859-1 maps each char to one byte, so the encoded content passes through unchanged.
        return new Message2(null, new ByteArrayInputStream(mime.replace("\n", "\r\n").getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static String covered(SpannableStringBuilder t, Object span) {
        // Returns the text between a span's start and end.
        return t.subSequence(t.getSpanStart(span), t.getSpanEnd(span)).toString();
    }

    @Test
    public void htmlMailWithQuoteAndInlineImage() throws Exception {
        // Structure: multipart/mixed holding an alternative (a plain part, and a related part with
        // the HTML and a PNG carrying a Content-ID) plus a PDF attachment.
        QuoteUtils.SmimeParser parser = new QuoteUtils.SmimeParser(null, message("From: a@b.c\nSubject: hi\nMIME-Version: 1.0\n"
                + "Content-Type: multipart/mixed; boundary=\"m\"\n\n--m\nContent-Type: multipart/alternative; boundary=\"a\"\n\n"
                + "--a\nContent-Type: text/plain; charset=utf-8\n\nplain version\n--a\nContent-Type: multipart/related; boundary=\"r\"\n\n"
                + "--r\nContent-Type: text/html; charset=iso-8859-1\nContent-Transfer-Encoding: quoted-printable\n\n"
                + "<p>Gr=FC=DFe</p><blockquote>old</blockquote><img src=3D\"cid:logo@x\">\n"
                + "--r\nContent-Type: image/png\nContent-ID: <logo@x>\nContent-Transfer-Encoding: base64\n\niVBORw0KGgo=\n--r--\n--a--\n"
                + "--m\nContent-Type: application/pdf; name=\"doc.pdf\"\nContent-Disposition: attachment; filename=\"doc.pdf\"\n"
                + "Content-Transfer-Encoding: base64\n\nJVBERi0=\n--m--\n"));
        assertNull(parser.error);
        QuoteUtils.BodyText body = parser.buildBody();
        assertTrue(body.html);
        // The HTML alternative is chosen over the plain one. Quoted-printable =FC and =DF decode
        // in ISO-8859-1 to ü and ß, and =3D decodes to "=".
        assertEquals("<p>Gr\u00fc\u00dfe</p><blockquote>old</blockquote><img src=\"cid:logo@x\">", body.text.trim());
        // The PNG referenced by Content-ID counts as an inline part, and the PDF counts as the one
        // attachment.
        assertEquals(1, parser.inlineParts.size());
        assertEquals(1, parser.attachments.size());
        assertFalse(parser.signed);
        // The paragraph and the blockquote come out as blocks separated by a blank line.
        assertEquals("Gr\u00fc\u00dfe\n\nold", body.plainText());

        HtmlParser html = new HtmlParser(body.text);
        html.context = RuntimeEnvironment.getApplication();
        // The factory returns a span with an empty drawable that keeps src, so the cid reference
        // can be checked without loading an image.
        html.imageSpanFactory = (src, alt, align, border) -> new ImageSpan(new ColorDrawable(), src);
        SpannableStringBuilder t = html.parse();
        // The blockquote becomes a QuoteSpan2 covering "old" and its line end.
        assertEquals("old\n", covered(t, t.getSpans(0, t.length(), QuoteSpan2.class)[0]));
        assertEquals("cid:logo@x", t.getSpans(0, t.length(), ImageSpan.class)[0].getSource());
    }

    @Test
    public void plainReplyWithQuote() {
        // CRLF is reduced to \n and the ">" markers are removed. ">>" nests a second span inside
        // the first, so the outer span covers all three quoted lines.
        QuoteUtils.Split split = QuoteUtils.split("Sounds good.\r\n\r\nOn Mon, Bob wrote:\r\n> Can we meet?\r\n>> Earlier: yes"
                + "\r\n> Thanks\r\n\r\n-- \r\nAl");
        SpannableStringBuilder t = split.text;
        assertEquals("Sounds good.\n\nOn Mon, Bob wrote:\nCan we meet?\nEarlier: yes\nThanks\n\n-- \nAl", t.toString());
        QuoteSpan[] quotes = t.getSpans(0, t.length(), QuoteSpan.class);
        assertEquals(2, quotes.length);
        assertEquals("Can we meet?\nEarlier: yes\nThanks\n", covered(t, quotes[0]));
        assertEquals("Earlier: yes\n", covered(t, quotes[1]));
        assertTrue(split.quoted);
        // quoteIndex is the start of the attribution line "On Mon, Bob wrote:", not of the first
        // ">" line.
        assertEquals(t.toString().indexOf("On Mon"), split.quoteIndex);

        // as the message view shows it: a button in front of the quote, outside the blockquotes
        t.insert(split.quoteIndex, "\n" + (char) 0xFF00);
        assertEquals("Sounds good.<br><br><br>&#65280;On Mon, Bob wrote:<br><blockquote>Can we meet?<br><blockquote>"
                + "Earlier: yes<br></blockquote>Thanks<br></blockquote><br>-- <br>Al", new HtmlEncoder(t).toHtml());
    }

    @Test
    public void quotesAfterAnOriginalMessageLineAndNone() {
        // Everything after the "-----Original Message-----" line is quoted even without ">". The
        // outer span ends at the text's end with no newline, and "> old" adds an inner span.
        QuoteUtils.Split split = QuoteUtils.split("Yes.\n-----Original Message-----\nFrom: x\n> old\nold too");
        SpannableStringBuilder t = split.text;
        assertEquals(split.text.toString().indexOf("-----"), split.quoteIndex);
        QuoteSpan[] quotes = t.getSpans(0, t.length(), QuoteSpan.class);
        assertEquals(2, quotes.length);
        assertEquals("From: x\nold\nold too", covered(t, quotes[0]));
        assertEquals("old\n", covered(t, quotes[1]));

        // A ">" inside a line and a line with a colon are not quotes, so nothing is marked and
        // quoteIndex is -1.
        QuoteUtils.Split none = QuoteUtils.split("a > b\nno quote: here\n");
        assertFalse(none.quoted);
        assertEquals(-1, none.quoteIndex);
        assertEquals(0, none.text.getSpans(0, none.text.length(), QuoteSpan.class).length);
    }

    /**
     * Signs content with SHA256withRSA and adds the certificate so the signer can be found.
     * encapsulate false gives a detached signature; true puts the content inside the signed data.
     */
    private static byte[] sign(KeyPair keys, X509CertificateHolder cert, byte[] content, boolean encapsulate) throws Exception {
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
        gen.addCertificates(new CollectionStore<>(Collections.singletonList(cert)));
        return gen.generate(new CMSProcessableByteArray(content), encapsulate).getEncoded();
    }

    @Test
    public void smimeSignaturesAreChecked() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keys = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Signer");
        // Self-signed: subject and issuer are the same name, serial 1, valid from time 0 to the
        // given millisecond value.
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4102444800000L),
                name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
        // the CRLF in front of a boundary belongs to the boundary, so the signed part ends without one
        String part = "Content-Type: text/plain; charset=us-ascii\r\n\r\nSigned text";
        // The MIME encoder wraps Base64 at 76 characters per line with CRLF, as a MIME body
        // expects.
        String sig = Base64.getMimeEncoder().encodeToString(sign(keys, cert, part.getBytes(StandardCharsets.US_ASCII), false));
        String detached = "MIME-Version: 1.0\nContent-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; boundary=\"s\"\n\n"
                + "--s\n" + part.replace("\r\n", "\n") + "\n--s\nContent-Type: application/pkcs7-signature; name=smime.p7s\n"
                + "Content-Transfer-Encoding: base64\n\n" + sig + "\n--s--\n";
        QuoteUtils.SmimeParser good = new QuoteUtils.SmimeParser(null, message(detached));
        assertTrue(good.signed);
        // Level 0 goes with a signature that matches. Changing one word of the signed text makes
        // the parser report 3.
        assertEquals(0, good.securityLevel);
        assertEquals("Signed text", good.buildBody().text.trim());
        // The signature part is consumed by the check and not listed as an attachment.
        assertTrue(good.attachments.isEmpty());

        QuoteUtils.SmimeParser changed = new QuoteUtils.SmimeParser(null, message(detached.replace("Signed text", "Signed test")));
        assertEquals(3, changed.securityLevel);

        String opaque = "MIME-Version: 1.0\nContent-Type: application/pkcs7-mime; smime-type=signed-data; name=smime.p7m\n"
                + "Content-Transfer-Encoding: base64\n\n"
                + Base64.getMimeEncoder().encodeToString(sign(keys, cert, part.getBytes(StandardCharsets.US_ASCII), true)) + "\n";
        // With the signed content inside the signed data, the parser must extract it to get the
        // body.
        QuoteUtils.SmimeParser inner = new QuoteUtils.SmimeParser(null, message(opaque));
        assertTrue(inner.signed);
        assertEquals(0, inner.securityLevel);
        assertEquals("Signed text", inner.buildBody().text.trim());
    }
}
