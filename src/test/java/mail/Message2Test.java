/*
 * Exercises the message model end to end: raw bytes are parsed into a Message2 whose body becomes
 * a tree of MimeMultipart and MimeBodyPart objects, each reached through
 * getDataHandler().getContent(), and writeTo turns that tree back into bytes. The static helpers
 * parse, write and multipart are shared by the tests, and parse always reads from memory with a
 * MailSession built from a null argument. Other tests cover boundary matching, a nested
 * message/rfc822 body with an unknown charset, spooling through MessageSink with progress
 * callbacks, and flag updates with case-insensitive keywords.
 */
package mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mail.MimeTypes.ContentType;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Parsing and writing whole messages: multipart trees, encodings, charsets and encoded headers. */
public class Message2Test {
    /**
     * The lines are joined with CRLF, and the trailing empty string makes the text end in CRLF,
     * which matters because the last assertion of the first test compares the rewritten bytes with
     * this text exactly. The message holds RFC 2047 encoded words in From and in a folded Subject,
     * a quoted display name containing a comma, a preamble and an epilogue around the outer
     * multipart, a nested multipart/alternative, a quoted-printable soft line break (the trailing
     * "="), base64 bodies, and an RFC 2231 percent-encoded attachment filename.
     */
    private static final String MESSAGE = String.join("\r\n",
            "From: =?ISO-8859-1?Q?Andr=E9?= Pirard <pirard@example.be>",
            "To: \"Doe, John\" <john@example.com>,",
            " Mary <mary@example.com>",
            "Subject: =?UTF-8?B?0J/RgNC40LLQtdGC?=",
            " =?UTF-8?B?INC80LjRgA==?= report",
            "Date: Tue, 1 Jul 2003 10:52:37 +0200",
            "MIME-Version: 1.0",
            "Content-Type: multipart/mixed; boundary=\"outer\"",
            "",
            "This is the preamble.",
            "--outer",
            "Content-Type: multipart/alternative; boundary=outer2",
            "",
            "--outer2",
            "Content-Type: text/plain; charset=iso-8859-1",
            "Content-Transfer-Encoding: quoted-printable",
            "",
            "Caf=E9 au lait, =",
            "s'il vous pla=EEt.",
            "--outer2",
            "Content-Type: text/html; charset=\"utf-8\"",
            "Content-Transfer-Encoding: base64",
            "",
            "PHA+Q2Fmw6k8L3A+",
            "--outer2--",
            "",
            "--outer",
            "Content-Type: application/pdf; name=\"=?UTF-8?Q?R=C3=A9sum=C3=A9.pdf?=\"",
            "Content-Disposition: attachment;",
            " filename*=UTF-8''R%C3%A9sum%C3%A9%20final.pdf",
            "Content-Transfer-Encoding: base64",
            "",
            "JVBERi0xLjQKJcOkw7w=",
            "--outer--",
            "Epilogue goes.",
            "");

    /**
     * Wraps the bytes in a ByteArrayInputStream so that Message2 reads the whole message from
     * memory; a parse failure surfaces as MailException.
     */
    private static Message2 parse(byte[] data) throws MailException {
        return new Message2(new MailSession(null), new ByteArrayInputStream(data));
    }

    /**
     * Collects everything writeTo emits into one array, so that a test can compare it with the
     * input or parse it again.
     */
    private static byte[] write(MimeEntity e) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        e.writeTo(b);
        return b.toByteArray();
    }

    /**
     * The cast throws ClassCastException when the content is not a multipart, and that exception
     * fails the calling test.
     */
    private static MimeMultipart multipart(MimeEntity e) throws Exception {
        return (MimeMultipart) e.getDataHandler().getContent();
    }

    @Test
    public void parsesHeadersAndTheMultipartTree() throws Exception {
        Message2 m = parse(MESSAGE.getBytes(StandardCharsets.US_ASCII));
        // The Subject is two encoded words split across a fold; under RFC 2047 the whitespace
        // between adjacent encoded words is not part of the text, and the plain word after them
        // keeps its single separating space.
        assertEquals("Привет мир report", m.getSubject());
        assertEquals("André Pirard", m.getFrom().getName());
        // The folded To header holds two addresses, and the comma inside the quoted name must not
        // split the first one.
        List to = m.getRecipients(Message2.RecipientType.TO);
        assertEquals(2, to.size());
        assertEquals("Doe, John", ((MessagePart) to.get(0)).getName());
        assertEquals("mary@example.com", ((MessagePart) to.get(1)).getAddress());
        // A header that is absent gives null here, not an empty list.
        assertNull(m.getRecipients(Message2.RecipientType.CC));
        // With no Reply-To header, getReplyTo falls back to the From address.
        assertEquals(m.getFrom(), m.getReplyTo().get(0));
        // The Date header, including its +0200 offset, is converted to epoch milliseconds.
        assertEquals(1057049557000L, m.getSentDate().getTime());
        // getSize counts the raw bytes read; the message is pure ASCII, so its character length
        // equals its byte count.
        assertEquals(MESSAGE.length(), m.getSize());

        MimeMultipart mixed = multipart(m);
        assertEquals(2, mixed.getCount());
        // Identity checks: each parsed multipart and each body part links back to its container
        // through the parent field.
        assertTrue(mixed.parent == m);
        MimeBodyPart alt = mixed.getBodyPart(0);
        MimeMultipart alternative = multipart(alt);
        assertTrue(alternative.parent == alt && alt.parent == mixed);
        assertEquals("alternative", alternative.getContentType().getSubType());
        // The "=" at the end of a quoted-printable line is a soft break, so the two body lines
        // join into one, and the =XX escapes are decoded with the part's iso-8859-1 charset.
        assertEquals("Café au lait, s'il vous plaît.", alternative.getBodyPart(0).getDataHandler().getContent());
        assertEquals("<p>Café</p>", alternative.getBodyPart(1).getDataHandler().getContent());

        MimeBodyPart pdf = mixed.getBodyPart(1);
        assertEquals("attachment", pdf.getDisposition());
        // The RFC 2231 filename* parameter on Content-Disposition wins over the encoded name
        // parameter on Content-Type, and its %20 becomes a space.
        assertEquals("Résumé final.pdf", pdf.getFileName());
        // Non-text content comes back as an InputStream of the base64-decoded bytes.
        InputStream data = (InputStream) pdf.getDataHandler().getContent();
        assertArrayEquals("%PDF-1.4\n%äü".getBytes(StandardCharsets.UTF_8), DataContent.readAll(data));

        // an unchanged message is written back as it was read
        assertEquals(MESSAGE, new String(write(m), StandardCharsets.US_ASCII));
    }

    /**
     * Builds a message from objects, writes it, requires every output line to be at most 76
     * characters with CRLF as the only line break, and parses it back to see which transfer
     * encoding the writer chose for each part: 7bit for ASCII text, quoted-printable with utf-8
     * for non-ASCII text, and base64 for binary data.
     */
    @Test
    public void composedMessageWritesAndParsesBack() throws Exception {
        MailSession s = new MailSession(null);
        Message2 m = new Message2(s);
        m.setFrom(new MessagePart("me@example.org", "Zoë Ünal"));
        m.setRecipients(Message2.RecipientType.TO, Arrays.asList(new MessagePart("a@x.org", "A, B"), new MessagePart("c@x.org", null)));
        // The subject holds non-ASCII characters and is long enough that its encoded words must be
        // folded over several lines to pass the 76-character check below.
        m.setSubject("Grüße aus Köln – a subject long enough that its encoded words need folding");
        MimeMultipart mixed = new MimeMultipart(s);
        MimeBodyPart body = new MimeBodyPart(s);
        MimeMultipart alternative = new MimeMultipart(s, "alternative");
        MimeBodyPart plain = new MimeBodyPart(s);
        // The charset argument is null. The "\n" in the text is written as CRLF, which is why the
        // parsed-back text contains "\r\n".
        plain.setContent("plain text\nsecond line", null, "plain");
        MimeBodyPart html = new MimeBodyPart(s);
        // The literal "=" in this body has to be escaped under quoted-printable to come back
        // unchanged.
        html.setContent("<b>Grüße</b> = 1\n", null, "html");
        alternative.addPart(plain);
        alternative.addPart(html);
        body.setBody(alternative);
        mixed.addPart(body);
        // Byte i holds i cast to byte, so the first 256 entries cover every byte value once, which
        // rules out any text encoding for this part.
        final byte[] file = new byte[300];
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        MimeBodyPart att = new MimeBodyPart(s);
        // The body source hands over its bytes and its declared type on request; the parsed-back
        // part must then be base64-encoded.
        att.setBodySource(new DataContent.Body() {
            @Override public InputStream openStream() {
                return new ByteArrayInputStream(file);
            }

            @Override public ContentType getContentType() {
                return new ContentType("image", "png");
            }
        });
        att.setDisposition("inline");
        att.setFileName("Bild ä.png");
        // The content id is given without angle brackets, and the parsed-back part returns it
        // wrapped in them.
        att.setContentId("img1@x");
        mixed.addPart(att);
        m.setBody(mixed);

        byte[] bytes = write(m);
        String text = new String(bytes, StandardCharsets.US_ASCII);
        // The 76-character limit is checked on header lines and encoded body lines alike.
        for (String line : text.split("\r\n")) assertTrue(line, line.length() <= 76);
        // Once every CRLF is removed, any "\n" that is left was a bare line feed.
        assertFalse("bare LF", text.replace("\r\n", "").contains("\n"));
        Message2 back = parse(bytes);
        // The test never sets MIME-Version, so the writer must add it.
        assertEquals("1.0", back.getJoinedHeader("MIME-Version", null));
        assertEquals("Zoë Ünal", back.getFrom().getName());
        assertEquals("A, B", ((MessagePart) back.getRecipients(Message2.RecipientType.TO).get(0)).getName());
        assertEquals(m.getSubject(), back.getSubject());
        MimeMultipart mixedBack = multipart(back);
        MimeMultipart altBack = multipart(mixedBack.getBodyPart(0));
        assertEquals("7bit", altBack.getBodyPart(0).getEncoding());
        assertEquals("plain text\r\nsecond line", altBack.getBodyPart(0).getDataHandler().getContent());
        assertEquals("quoted-printable", altBack.getBodyPart(1).getEncoding());
        assertEquals("utf-8", altBack.getBodyPart(1).getContentType().getParameter("charset"));
        assertEquals("<b>Grüße</b> = 1\r\n", altBack.getBodyPart(1).getDataHandler().getContent());
        MimeBodyPart attBack = mixedBack.getBodyPart(1);
        assertEquals("base64", attBack.getEncoding());
        assertEquals("inline", attBack.getDisposition());
        assertEquals("Bild ä.png", attBack.getFileName());
        // The file name set through setFileName also shows up as the name parameter of
        // Content-Type.
        assertEquals("Bild ä.png", attBack.getContentType().getParameter("name"));
        assertEquals("<img1@x>", attBack.getContentID());
        assertArrayEquals(file, DataContent.readAll((InputStream) attBack.getDataHandler().getContent()));
    }

    /**
     * A line starting with "--b" counts as the outer delimiter only when nothing but whitespace
     * follows it, so "--b2" belongs to the inner multipart while "--b " (trailing space) still
     * ends the first outer part. The second part has no headers and no closing delimiter, so it
     * defaults to text/plain and runs to the end of the input.
     */
    @Test
    public void boundaryMustMatchTheWholeLine() throws Exception {
        String msg = String.join("\r\n",
                "Content-Type: multipart/mixed; boundary=b",
                "",
                "--b",
                "Content-Type: multipart/related; boundary=b2",
                "",
                "--b2",
                "",
                "inner",
                "--b2--",
                "--b ",
                "",
                "no type, no closing line");
        MimeMultipart mp = multipart(parse(msg.getBytes(StandardCharsets.US_ASCII)));
        assertEquals(2, mp.getCount());
        assertEquals("inner", multipart(mp.getBodyPart(0)).getBodyPart(0).getDataHandler().getContent());
        assertEquals("text/plain", mp.getBodyPart(1).getContentType().getBaseType());
        assertEquals("no type, no closing line", mp.getBodyPart(1).getDataHandler().getContent());
        try {
            // A multipart Content-Type without a boundary parameter parses as a message, but
            // asking for its content throws MailException.
            multipart(parse("Content-Type: multipart/mixed\r\n\r\nx".getBytes(StandardCharsets.US_ASCII)));
            fail("no boundary");
        } catch (MailException expected) {
        }
    }

    /**
     * A message/rfc822 body comes back as its own Message2. Its charset name is not known, yet the
     * test expects the single ISO-8859-1 byte for é to read back as é.
     */
    @Test
    public void nestedMessageAndUnknownCharset() throws Exception {
        String msg = String.join("\r\n",
                "Content-Type: message/rfc822",
                "",
                "Subject: inner",
                "Content-Type: text/plain; charset=x-unknown-cs",
                "",
                "caf\u00e9");
        // The outer bytes are encoded with ISO_8859_1, so the inner body contains one raw
        // non-ASCII byte.
        Message2 inner = (Message2) parse(msg.getBytes(StandardCharsets.ISO_8859_1)).getDataHandler().getContent();
        assertEquals("inner", inner.getSubject());
        assertEquals("café", inner.getDataHandler().getContent());
    }

    /**
     * MessageSink spools a message into the given directory and reports progress through a
     * callback; the byte count of writeTo must equal size(), and the last progress value reported
     * must be 1. A body whose stream cannot be opened makes the constructor itself throw
     * MessageDroppedException, so the sink reads the whole message while it is being built.
     */
    @Test
    public void sinkSpoolsMessagesAndDropsUnwritableOnes() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"));
        final List<Float> progress = new ArrayList<>();
        MessageSink sink = new MessageSink(parse(MESSAGE.getBytes(StandardCharsets.US_ASCII)), dir.getPath(), progress::add);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        sink.writeTo(b);
        assertEquals(b.size(), sink.size());
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        // Closes the spooled message once both checks have read from it.
        sink.close();

        Message2 broken = new Message2(new MailSession(dir));
        broken.setBodySource(new DataContent.Body() {
            @Override public InputStream openStream() throws IOException {
                throw new IOException("attachment file is gone");
            }

            @Override public ContentType getContentType() {
                return new ContentType("application", "octet-stream");
            }
        });
        try {
            // A null progress callback is accepted here; the exception is expected before any
            // progress would be reported.
            new MessageSink(broken, dir.getPath(), null);
            fail("dropped");
        } catch (MessageDroppedException expected) {
        }
    }

    /**
     * updateFlags(change, true) adds the flags in the change and false removes them. The keyword
     * added as "$Forwarded" is found by "$forwarded" and cleared by "$FORWARDED", so keywords
     * compare ignoring case, and clearing a keyword leaves SEEN set.
     */
    @Test
    public void flagUpdatesAndKeywordsIgnoreCase() throws Exception {
        Message2 m = new Message2(new MailSession(null));
        FlagChange change = new FlagChange();
        change.add(FlagChange.FlagType.SEEN);
        change.addCustom("$Forwarded");
        m.updateFlags(change, true);
        assertTrue(m.getFlags().has(FlagChange.FlagType.SEEN) && m.getFlags().hasCustom("$forwarded"));
        FlagChange clear = new FlagChange();
        clear.addCustom("$FORWARDED");
        m.updateFlags(clear, false);
        assertEquals(0, m.getCurrentFlags().getUserFlags().length);
        assertTrue(m.getCurrentFlags().has(FlagChange.FlagType.SEEN));
    }
}
