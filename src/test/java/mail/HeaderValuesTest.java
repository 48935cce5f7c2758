/*
 * Plain unit tests, without Android, of the mail package's header handling: InternetHeaders read
 * from a stream, ParameterList with RFC 2231 sections and charsets, ContentType parsing and
 * matching, and Message2's date parsing and formatting. Each test builds its input from literal
 * strings and checks both the decoded values and the text written back.
 */
package mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mail.MimeTypes.ContentType;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;

/** Header fields, RFC 2231 parameters, content types and dates. */
public class HeaderValuesTest {
    @Test
    public void headersUnfoldAcrossLinesAndReplaceDuplicates() throws Exception {
        // The lines end in LF and in CRLF; the tab-led line continues the second Received field,
        // and the blank CRLF line ends the headers, so Body is not read as one.
        InternetHeaders h = new InternetHeaders(new ByteArrayInputStream(
                "Received: one\nreceived: two\n\tcontinued\nSubject:  x\r\n\r\nBody: no\r\n".getBytes(StandardCharsets.US_ASCII)));
        // Names match regardless of case, and the folded value keeps its line break as CRLF
        // followed by the tab.
        assertEquals(Arrays.asList("one", "two\r\n\tcontinued"), h.getHeader("RECEIVED"));
        assertEquals("one|two\r\n\tcontinued", h.getJoinedHeader("Received", "|"));
        assertNull(h.getHeader("Body"));
        // setHeader replaces both Received fields with one, and the kept name is spelled Received
        // as it was read, not as it was passed.
        h.setHeader("received", "three");
        assertEquals(Arrays.asList("three"), h.getHeader("Received"));
        assertEquals("Received", h.headers.get(0).name);
        // The extra space after the colon is dropped; a null separator works here because there is
        // only one value.
        assertEquals("x", h.getJoinedHeader("subject", null));
    }

    @Test
    public void rfc2231ContinuationsAndCharsetsDecode() {
        // A quoted value holds escaped quotes and a semicolon; title comes in three sections,
        // where 0 and 2 are percent-encoded in the charset named in section 0 and 1 is a quoted
        // space; filename is given both plain and extended.
        ParameterList p = new ParameterList("; name=\"plain; \\\"q\\\"\"; title*0*=utf-8'de'%C3%9Cber; title*1=\" \";"
                + " title*2*=%E2%82%AC; filename=\"a.txt\"; filename*=iso-8859-1''%E4.txt");
        assertEquals("plain; \"q\"", p.get("NAME"));
        assertEquals("Über €", p.get("title"));
        // The extended filename* wins over the plain one and is decoded as ISO-8859-1.
        assertEquals("ä.txt", p.get("filename"));
        // a long non-ASCII value goes out in sections, and comes back
        ParameterList out = new ParameterList();
        out.set("filename", "Überweisungsbestätigung für den Monat Dezember mit Anlagen.pdf");
        String text = out.toString(20);
        assertTrue(text, text.contains("filename*0*=UTF-8''%C3%9Cberweisungsbest"));
        // The CRLFs are removed before the output is parsed again, so the sections must join back
        // into the same name.
        assertEquals(out.get("filename"), new ParameterList(text.replace("\r\n", "")).get("filename"));
    }

    @Test
    public void contentTypeParsesMatchesAndFallsBack() {
        ContentType t = ContentType.parse("Multipart/Alternative;\r\n boundary=\"=_b 1\"");
        assertEquals("multipart/alternative", t.getBaseType());
        assertEquals("=_b 1", t.getParameter("boundary"));
        assertTrue(t.match("multipart/*") && !t.match("text/*"));
        assertEquals("multipart/alternative; boundary=\"=_b 1\"", t.toString());
        // A type with no subtype falls back to text/plain but keeps its parameters.
        ContentType broken = ContentType.parse("text; charset=utf-8");
        assertEquals("text/plain", broken.getBaseType());
        assertEquals("utf-8", broken.getParameter("charset"));
    }

    @Test
    public void datesInCurrentAndObsoleteForms() {
        long t = Message2.parseDate("Tue, 1 Jul 2003 10:52:37 +0200 (CEST)").getTime();
        // 10:52:37 at +0200 is 08:52:37 GMT, and at EDT, which is -0400, it is 04:52:37; the
        // two-digit year 03 reads as 2003 and the lower-case month is accepted.
        assertEquals(1057049557000L, t);
        assertEquals(t, Message2.parseDate("1 jul 03 08:52:37 GMT").getTime());
        assertEquals(t, Message2.parseDate("01-Jul-2003 04:52:37 EDT").getTime());
        assertNull(Message2.parseDate("yesterday"));
        Message2 m = new Message2(new MailSession(null));
        TimeZone zone = TimeZone.getDefault();
        // At +0530, 08:52:37 GMT becomes 14:22:37; the default zone is restored in finally so that
        // later tests keep their own.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            m.setSentDate(new java.util.Date(t));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("Tue, 1 Jul 2003 14:22:37 +0530", m.getJoinedHeader("Date", null));
        assertEquals(t, m.getSentDate().getTime());
    }
}
