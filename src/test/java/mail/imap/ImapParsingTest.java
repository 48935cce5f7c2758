/*
 * Feeds hand-written IMAP server lines straight into ImapResponse and FetchResponse, with no
 * network, to check how FETCH items are read (UID, flags, size, internal date, envelope, body
 * structure, literal sections). It also checks tagged response codes read with SeqRange, and the
 * modified UTF-7 mailbox names produced by ImapProtocol. The parse helper asserts that a line is
 * an untagged FETCH before wrapping it.
 */
package mail.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mail.FlagChange;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Server answers that GreenMail does not give: nested messages, RFC 2231 names, groups, literals. */
public class ImapParsingTest {
    /**
     * The subject is sent as the literal {6}: a CRLF and then exactly six bytes. The To list opens
     * with a group start (NIL NIL "team" NIL), holds one member with escaped quotes, and closes
     * with an all-NIL group end. The same envelope is reused inside the nested message/rfc822 part
     * below.
     */
    private static final String ENVELOPE = "(\"Wed, 17 Jul 1996 02:23:25 -0700 (PDT)\" {6}\r\nTest x"
            + " ((\"=?UTF-8?Q?J=C3=B6rg?=\" NIL \"joerg\" \"example.com\")) NIL NIL"
            + " ((NIL NIL \"team\" NIL)(\"Ann \\\"A\\\"\" NIL \"ann\" \"a.org\")(NIL NIL NIL NIL)) NIL NIL NIL \"<id@x>\")";

    private static FetchResponse parse(String line) {
        ImapResponse r = new ImapResponse(line.getBytes(StandardCharsets.UTF_8));
        // The line is read from its bytes, so a literal's count is measured in bytes.
        assertTrue(r.isUntagged() && r.isKeyword("FETCH"));
        return new FetchResponse(r);
    }

    @Test
    public void readsFetchItems() throws Exception {
        // One response carries every kind of item. BODY[HEADER] arrives as the literal {14}, whose
        // bytes are counted rather than quoted, and X-GM-LABELS is an item the parser does not
        // model.
        FetchResponse f = parse("* 12 FETCH (UID 4294967295 RFC822.SIZE 4242 INTERNALDATE \"17-Jul-1996 02:44:25 -0700\""
                + " FLAGS (\\Seen $Fwd \\Recent) ENVELOPE " + ENVELOPE
                + " BODYSTRUCTURE ((\"TEXT\" \"PLAIN\" (\"CHARSET\" \"utf-8\") NIL NIL \"QUOTED-PRINTABLE\" 12 1 NIL NIL NIL)"
                + "(\"MESSAGE\" \"RFC822\" NIL NIL NIL \"7BIT\" 300 " + ENVELOPE + " (\"TEXT\" \"HTML\" NIL NIL NIL \"BASE64\" 100 2) 10)"
                + "(\"APPLICATION\" \"PDF\" (\"NAME\" \"x.pdf\") \"<cid>\" NIL \"BASE64\" 88 NIL"
                + " (\"ATTACHMENT\" (\"FILENAME*\" \"utf-8''%E2%82%AC.pdf\")) NIL) \"MIXED\" (\"BOUNDARY\" \"b1\") NIL NIL)"
                + " BODY[HEADER] {14}\r\nSubject: a\r\n\r\n X-GM-LABELS (\\Inbox))");
        assertEquals(12, f.number);
        FetchResponse.UidItem uid = (FetchResponse.UidItem) f.getItem(FetchResponse.UidItem.class);
        assertEquals(-1, uid.uid); // UIDs are unsigned: 4294967295
        // UidItem also carries the message sequence number taken from "* 12 FETCH".
        assertEquals(12, uid.seqNum);
        FlagChange flags = ((FetchResponse.FlagsItem) f.getItem(FetchResponse.FlagsItem.class)).flags;
        assertTrue(flags.has(FlagChange.FlagType.SEEN) && flags.has(FlagChange.FlagType.RECENT) && flags.hasCustom("$Fwd"));
        assertEquals(4242, ((FetchResponse.SizeItem) f.getItem(FetchResponse.SizeItem.class)).size);
        // INTERNALDATE, with its -0700 offset, becomes epoch milliseconds.
        assertEquals(837596665000L, ((FetchResponse.InternalDateItem) f.getItem(FetchResponse.InternalDateItem.class)).date.getTime());

        FetchResponse.EnvelopeData env = ((FetchResponse.EnvelopeItem) f.getItem(FetchResponse.EnvelopeItem.class)).envelope;
        assertEquals("Test x", env.subject);
        assertEquals("Jörg", env.from.get(0).getName());
        assertEquals("joerg@example.com", env.from.get(0).getAddress());
        assertNull(env.sender);
        assertEquals(1, env.to.size()); // the group's start and end markers are not addresses
        assertEquals("Ann \"A\"", env.to.get(0).getName());

        FetchResponse.BodyStructureData bs = ((FetchResponse.BodyStructureItem) f.getItem(FetchResponse.BodyStructureItem.class)).structure;
        // The outer structure is a multipart because its parts come first as nested lists; the
        // subtype MIXED and the boundary parameter follow them.
        assertTrue(bs.isMulti());
        assertEquals("multipart/mixed", bs.getContentType().getBaseType());
        assertEquals("b1", bs.getContentType().getParameter("boundary"));
        assertEquals(3, bs.bodies.size());
        FetchResponse.BodyStructureData text = (FetchResponse.BodyStructureData) bs.bodies.get(0);
        assertEquals("QUOTED-PRINTABLE", text.encoding);
        assertEquals(12, text.size);
        assertEquals("utf-8", text.getContentType().getParameter("charset"));
        FetchResponse.BodyStructureData nested = (FetchResponse.BodyStructureData) bs.bodies.get(1);
        // A MESSAGE/RFC822 part carries the inner message's envelope, and its bodies list holds
        // the inner body structure.
        assertTrue(nested.isNested());
        assertEquals("Test x", nested.envelope.subject);
        assertEquals("text/html", ((FetchResponse.BodyStructureData) nested.bodies.get(0)).getContentType().getBaseType());
        FetchResponse.BodyStructureData pdf = (FetchResponse.BodyStructureData) bs.bodies.get(2);
        assertEquals("ATTACHMENT", pdf.disposition);
        // The FILENAME* value is decoded from its utf-8 percent form and stored under "filename",
        // without the asterisk and in lower case.
        assertEquals("€.pdf", pdf.dParams.get("filename"));
        assertEquals("<cid>", pdf.id);

        FetchResponse.BodyItem header = (FetchResponse.BodyItem) f.getItem(FetchResponse.BodyItem.class);
        // The section name is kept as sent, and getStream yields exactly the literal's bytes.
        assertEquals("HEADER", header.section);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = header.getStream();
        for (int c; (c = in.read()) >= 0; ) out.write(c);
        assertEquals("Subject: a\r\n\r\n", out.toString("UTF-8"));
        assertNull(header.next); // X-GM-LABELS is skipped
    }

    /** The tagged OK of UID COPY is read from its response code, as ImapFolder reads COPYUID. */
    @Test
    public void readsResponseCodes() {
        // COPYUID carries the destination UIDVALIDITY, the source UID set and the destination UID
        // set. The reader methods below are called in order, each continuing where the previous
        // one stopped.
        ImapResponse ok = new ImapResponse("A5 OK [COPYUID 38505 304,319:320 3956:3958] Done".getBytes(StandardCharsets.UTF_8));
        assertTrue(ok.isOK() && !ok.isUntagged());
        // isOK consumed the tag and status, so skipSpaces moves to the bracket. peekChar looks
        // without consuming, and readAtom then returns the code name without the bracket.
        ok.skipSpaces();
        assertEquals('[', ok.peekChar());
        assertEquals("COPYUID", ok.readAtom());
        assertEquals(38505, ok.readNumber());
        // "304,319:320" stands for the three UIDs 304, 319 and 320, so the third array entry is
        // 320 and 305 is not in the set.
        SeqRange source = SeqRange.parse(ok.readAtom());
        // readUntil stops before the ']' and leaves it unread, as the following peekChar shows.
        SeqRange dest = SeqRange.parse(ok.readUntil(']'));
        assertEquals(']', ok.peekChar());
        assertEquals(3, source.size());
        assertEquals(320, source.toArray()[2]);
        assertEquals("3956:3958", dest.toString());
        assertFalse(source.contains(305));
        // getText returns all text after the status, however much of it the readers above
        // consumed.
        assertEquals("[COPYUID 38505 304,319:320 3956:3958] Done", ok.getText());
    }

    /** Mailbox names go out in modified UTF-7 (RFC 3501 5.1.3) and come back as Unicode. */
    @Test
    public void encodesMailboxNames() {
        // Runs of non-ASCII characters go out between "&" and "-" in modified base64, where ","
        // replaces "/", and a literal "&" becomes "&-". decodeMailbox reverses both rules.
        assertEquals("~peter/mail/&U,BTFw-/&ZeVnLIqe-", ImapProtocol.encodeMailbox("~peter/mail/台北/日本語"));
        assertEquals("A&-B", ImapProtocol.encodeMailbox("A&B"));
        assertEquals("~peter/mail/台北/日本語", ImapProtocol.decodeMailbox("~peter/mail/&U,BTFw-/&ZeVnLIqe-"));
        assertEquals("A&B", ImapProtocol.decodeMailbox("A&-B"));
    }
}
