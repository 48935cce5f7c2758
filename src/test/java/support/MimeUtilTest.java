/*
 * Tests MimeUtil's RFC 2047 encoded words, header folding and unfolding, and its base64 and
 * quoted-printable stream wrappers. The two helpers at the end push bytes through the OutputStream
 * from MimeUtil.encode and drain the InputStream from MimeUtil.decode. That lets each test check
 * the exact encoded text and compare decoded bytes with the input. The header tests chain
 * encodeText, fold, unfold and decodeText so the whole path is checked together.
 */
package support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/** RFC 2047 words, header folding and the two transfer encodings. */
public class MimeUtilTest {
    @Test
    public void decodeTextJoinsAdjacentWordsAndKeepsPlainText() throws Exception {
        // "ü" (C3 BC) is split over two B words; the space between encoded words goes
        assertEquals("Grüße: a_b c", MimeUtil.decodeText("=?UTF-8?B?R3LD?= =?utf-8?B?vMOfZQ==?=: =?ISO-8859-1?Q?a=5Fb_c?="));
        // A word with an unknown encoding letter is left as plain text rather than failing.
        assertEquals("x =?bad?X?y?= z", MimeUtil.decodeText("x =?bad?X?y?= z"));
        // An RFC 2231 language suffix after "*" is dropped from the charset, and a lowercase "q"
        // is accepted.
        assertEquals("Café (1)", MimeUtil.decodeText("=?iso-8859-1*fr?q?Caf=E9?= (1)"));
    }

    /**
     * Unlike a malformed word, a well-formed word whose charset Java does not know throws.
     */
    @Test(expected = UnsupportedEncodingException.class)
    public void decodeTextRejectsUnknownCharset() throws Exception {
        MimeUtil.decodeText("=?x-no-such-charset?Q?abc?=");
    }

    @Test
    public void encodeTextMakesShortWordsThatDecodeBack() throws Exception {
        assertEquals("plain ascii", MimeUtil.encodeText("plain ascii"));
        // The emoji is a surrogate pair and the Cyrillic letters are two bytes each in UTF-8.
        // Splitting into words must not cut inside either, or the decoded text would not equal the
        // input.
        String text = "Привет, мир! Это длинная тема письма с эмодзи \uD83D\uDE00 и ещё немного текста";
        String enc = MimeUtil.encodeText(text);
        for (String word : enc.split(" ")) assertTrue(word, word.length() <= 66 && word.startsWith("=?UTF-8?B?"));
        // The first argument counts characters already used on the first line. Folding breaks only
        // between words and joins lines with CRLF plus a space.
        String folded = MimeUtil.fold(9, enc);
        for (String line : folded.split("\r\n")) assertTrue(line.length() <= 76);
        // unfold removes the CRLF line breaks before decoding, so adjacent words join up again.
        assertEquals(text, MimeUtil.decodeText(MimeUtil.unfold(folded)));
        // mostly plain text goes as Q, with "_" for spaces and "=" escaped
        assertEquals("=?UTF-8?Q?a=3Db_w=C3=B6rld?=", MimeUtil.encodeText("a=b wörld"));
    }

    @Test
    public void foldBreaksAtLastSpaceThatFits() {
        String s = "<aaaaaaaaaaaaaaaaaaaa@x> <bbbbbbbbbbbbbbbbbbbbbbbbbb@x> <cccccccccccccccccccccc@x>";
        // The first argument again counts as used. 12 plus the first two addresses (24 + 1 + 30 =
        // 55) gives 67, which fits. Adding " " and the third address makes 94, so the break goes
        // before it.
        assertEquals("<aaaaaaaaaaaaaaaaaaaa@x> <bbbbbbbbbbbbbbbbbbbbbbbbbb@x>\r\n <cccccccccccccccccccccc@x>",
                MimeUtil.fold(12, s));
        String word = "x".repeat(90);
        // A 90-character run with no space has nowhere to break, so it comes back whole even
        // though it exceeds the limit.
        assertEquals(word, MimeUtil.fold(0, word));
    }

    @Test
    public void base64RoundTripsBinaryInLinesOf76() throws IOException {
        byte[] data = new byte[200];
        // i * 7 cast to byte wraps around, so the data covers high byte values as well as ASCII.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        String enc = new String(encode(data, "base64"), StandardCharsets.US_ASCII);
        String[] lines = enc.split("\r\n");
        assertEquals(76, lines[0].length());
        // 200 bytes make 67 groups of 4, so 268 characters. That is 3 full lines of 76 (228) plus
        // 40 more, giving 4 lines.
        assertEquals(4, lines.length);
        // The decoder gets "\n " instead of CRLF and an upper-case name, so it must skip
        // whitespace and match the encoding name in any case.
        assertArrayEquals(data, decode(enc.replace("\r\n", "\n "), "BASE64"));
    }

    @Test
    public void quotedPrintableKeepsLineBreaksAndEscapesTheRest() throws IOException {
        // The input puts a space before a bare LF, a tab before CRLF, a non-ASCII letter, "=", and
        // an 80-character line that needs a soft break.
        String text = "a=b \u00e9 \nend\t\r\n" + "y".repeat(80);
        String enc = new String(encode(text.getBytes(StandardCharsets.UTF_8), "quoted-printable"), StandardCharsets.US_ASCII);
        // Whitespace at the end of a line is escaped ("=20", "=09") and the bare LF is written as
        // CRLF.
        assertTrue(enc, enc.startsWith("a=3Db =C3=A9=20\r\nend=09\r\n"));
        for (String line : enc.split("\r\n")) assertTrue(line.length() <= 76);
        // Decoding gives CRLF where the input had a bare LF, hence the replace in the expected
        // text.
        assertEquals(text.replace(" \n", " \r\n"), new String(decode(enc, "quoted-printable"), StandardCharsets.UTF_8));
        // soft breaks go, a broken escape stays as it is
        assertEquals("ab=zz=", new String(decode("a=\r\nb=zz=", "quoted-printable"), StandardCharsets.US_ASCII));
    }

    private static byte[] encode(byte[] data, String encoding) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        OutputStream out = MimeUtil.encode(b, encoding);
        out.write(data);
        // Closing writes out what the encoder still holds, such as base64's last partial group;
        // 200 bytes leave 2 over after 66 full groups.
        out.close();
        return b.toByteArray();
    }

    private static byte[] decode(String data, String encoding) throws IOException {
        // The encoded text is plain ASCII, so it is turned into bytes that way and read one byte
        // at a time until -1.
        InputStream in = MimeUtil.decode(new ByteArrayInputStream(data.getBytes(StandardCharsets.US_ASCII)), encoding);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) b.write(c);
        return b.toByteArray();
    }
}
