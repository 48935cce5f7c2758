/*
 * Checks DnUtils.parseDn on names as X500Principal prints them in RFC 2253 form, and on
 * hand-written names with quotes, escapes and repeated types. The first test builds a DER name
 * with Bouncy Castle and lets X500Principal render it. It then turns the hex form of the e-mail
 * value back into bytes and reads them through Asn1Decoder.
 */
package app.x500;

import static org.junit.Assert.assertEquals;

import app.asn1.Asn1Decoder;
import app.asn1.Asn1Object;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/** Names as certificates print them, read the way CertificateStore and the certificate dialog read them. */
public class DnUtilsTest {
    @Test
    public void rfc2253NameWithEmailAsDer() throws Exception {
        String dn = new X500Principal(new X500NameBuilder().addRDN(BCStyle.O, "Acme, Inc.").addRDN(BCStyle.CN, "J\u00fcrgen")
                .addRDN(BCStyle.E, "j@example.com").build().getEncoded()).getName();
        Map<String, String> map = DnUtils.parseDn(dn);
        // The key order shows that the map keeps the order in which parseDn read the types. The
        // e-mail type has no short name in this output, so its key is the OID.
        assertEquals(Arrays.asList(DnUtils.EMAIL_ADDRESS.getOid(), "CN", "O"), Arrays.asList(map.keySet().toArray()));
        assertEquals("J\u00fcrgen", map.get("CN"));
        assertEquals("Acme, Inc.", map.get("O"));

        // the e-mail comes as "#" and the hex of its DER encoding, an IA5String
        String hex = map.get(DnUtils.EMAIL_ADDRESS.getOid()).substring(1);
        byte[] der = new byte[hex.length() / 2];
        // Each pair of hex digits becomes one byte, so a string of 2n digits yields n bytes.
        for (int i = 0; i < der.length; i++) der[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Asn1Object item = new Asn1Decoder.Reader(new ByteArrayInputStream(der)).readObject();
        assertEquals("j@example.com", ((Asn1Object.StringObject) item).getString());
    }

    @Test
    public void quotesEscapesAndRepeatedTypes() {
        // The blanks after Acme are dropped, but the escaped blank after Jülich is kept. \C3\BC
        // are the two UTF-8 bytes of ü, so hex escapes are joined as bytes before the text is
        // decoded.
        Map<String, String> map = DnUtils.parseDn("CN=\"Doe, John\", OU=First, OU=Second, O=Acme  , L=J\\C3\\BClich\\ , ST=a\\+b");
        assertEquals("Doe, John", map.get("CN"));
        assertEquals("First", map.get("OU"));
        assertEquals("Acme", map.get("O"));
        assertEquals("J\u00fclich ", map.get("L"));
        assertEquals("a+b", map.get("ST"));
        // Six attributes are given, but OU appears twice and only the first OU value is kept, so
        // five keys remain.
        assertEquals(5, map.size());
    }
}
