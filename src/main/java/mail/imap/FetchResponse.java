package mail.imap;

import mail.FlagChange;
import mail.Message2;
import mail.MessagePart;
import mail.MimeTypes.ContentType;
import mail.ParameterList;

import support.DataBuffer;
import support.MimeUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An untagged "* n FETCH (...)" response: the items the server sent for message n, as a linked
 * list. Each item knows how to store itself on an IMAPMessage.
 */
public class FetchResponse extends ImapResponse {
    /** The first item; the others follow through ResponseItem.next. */
    ResponseItem items;

    FetchResponse(ImapResponse r) {
        super(r);
        try {
            if (skipSpacesAndPeek() != '(') return;
            pos++;
            ResponseItem last = null;
            while (skipSpacesAndPeek() != ')' && pos < data.length) {
                ResponseItem item = readItem();
                if (item == null) continue;
                if (last == null) items = item;
                else last.next = item;
                last = item;
            }
        } catch (RuntimeException e) {
            // a malformed item ends the list; the items before it are kept
        }
    }

    /** The first item of that class, or null. */
    public ResponseItem getItem(Class type) {
        for (ResponseItem i = items; i != null; i = i.next)
            if (type.isInstance(i)) return i;
        return null;
    }

    /** The data of a fetched literal. */
    public interface Literal {
        /** The bytes, or null when the server sent NIL. */
        ByteArrayInputStream getStream();
    }

    /** A fetched body section. */
    public interface Section extends Literal {
        /** The bytes where they lie, with their start and count, or null for NIL. */
        DataBuffer getBuffer();
    }

    public abstract static class ResponseItem {
        ResponseItem next;

        /** Stores the item on the message it was fetched for. */
        abstract void apply(IMAPMessage message);
    }

    public static class UidItem extends ResponseItem {
        public int uid;
        /** the message number of the response */
        public int seqNum;

        @Override
        void apply(IMAPMessage message) {
            message.sequenceNumber = uid;
        }
    }

    public static class FlagsItem extends ResponseItem {
        public FlagChange flags;

        @Override
        void apply(IMAPMessage message) {
            message.setFlags(flags);
        }
    }

    static class EnvelopeItem extends ResponseItem {
        EnvelopeData envelope;

        @Override
        void apply(IMAPMessage message) {
            message.envelope = envelope;
        }
    }

    static class BodyStructureItem extends ResponseItem {
        BodyStructureData structure;

        @Override
        void apply(IMAPMessage message) {
            message.bodyStructure = structure;
        }
    }

    static class InternalDateItem extends ResponseItem {
        Date date;

        @Override
        void apply(IMAPMessage message) {
            message.internalDate = date;
        }
    }

    static class SizeItem extends ResponseItem {
        int size;

        @Override
        void apply(IMAPMessage message) {
            message.size = size;
        }
    }

    /** BODY[section]&lt;origin&gt; or RFC822, RFC822.HEADER, RFC822.TEXT: bytes the caller reads itself. */
    public static class BodyItem extends ResponseItem implements Section {
        /** the section as the server named it, e.g. "HEADER" or "1.2"; "" for the whole message */
        String section;
        /** the offset of a partial fetch, else -1 */
        int origin = -1;
        byte[] bytes;
        int start, count;

        @Override
        public ByteArrayInputStream getStream() {
            return bytes == null ? null : new ByteArrayInputStream(bytes, start, count);
        }

        @Override
        public DataBuffer getBuffer() {
            return bytes == null ? null : new DataBuffer(bytes, start, count);
        }

        @Override
        void apply(IMAPMessage message) {
        }
    }

    /** The ENVELOPE of a message; address lists are null where the server sent NIL. */
    public static class EnvelopeData {
        public Date date;
        /** the raw Subject, encoded words not yet decoded */
        public String subject;
        public List<MessagePart> from, sender, replyTo, to, cc, bcc;
    }

    /** The BODYSTRUCTURE of a message or part. */
    public static class BodyStructureData {
        public String type, subtype;
        /** the parts of a multipart, or the one body of a message/rfc822 */
        public List bodies;
        public String encoding, id, description, disposition;
        /** the size in bytes of a single part as it is transferred; -1 for a multipart */
        public int size = -1;
        /** the envelope of a message/rfc822 part */
        public EnvelopeData envelope;
        public ParameterList cParams, dParams;

        public boolean isMulti() {
            return "multipart".equalsIgnoreCase(type);
        }

        public boolean isNested() {
            return "message".equalsIgnoreCase(type) && "rfc822".equalsIgnoreCase(subtype);
        }

        public ContentType getContentType() {
            return new ContentType(type == null ? "application" : type, subtype == null ? "octet-stream" : subtype, cParams);
        }
    }

    private ResponseItem readItem() {
        skipSpaces();
        int start = pos, depth = 0;
        // a name ends before a literal too: some servers send "BODY[1]<0>{309}" without the space
        while (pos < data.length && (depth > 0 || " (){".indexOf(data[pos]) < 0)) {
            if (data[pos] == '[') depth++;
            else if (data[pos] == ']') depth--;
            pos++;
        }
        String name = new String(data, start, pos - start, Charset.forName("ISO-8859-1"));
        String upper = name.toUpperCase(Locale.US);
        ResponseItem item;
        if (upper.equals("UID")) {
            UidItem u = new UidItem();
            u.uid = (int) readNumber();
            u.seqNum = number;
            item = u;
        } else if (upper.equals("FLAGS")) {
            FlagsItem f = new FlagsItem();
            f.flags = readFlags();
            item = f;
        } else if (upper.equals("ENVELOPE")) {
            EnvelopeItem e = new EnvelopeItem();
            e.envelope = readEnvelope();
            item = e;
        } else if (upper.equals("BODYSTRUCTURE") || upper.equals("BODY")) {
            BodyStructureItem b = new BodyStructureItem();
            b.structure = readBody();
            item = b;
        } else if (upper.equals("INTERNALDATE")) {
            InternalDateItem d = new InternalDateItem();
            d.date = Message2.parseDate(readString());
            item = d;
        } else if (upper.equals("RFC822.SIZE")) {
            SizeItem s = new SizeItem();
            s.size = (int) readNumber();
            item = s;
        } else if (upper.startsWith("BODY[") || upper.startsWith("RFC822")) {
            BodyItem b = new BodyItem();
            int open = name.indexOf('['), close = name.lastIndexOf(']');
            b.section = open >= 0 && close > open ? name.substring(open + 1, close)
                    : upper.length() > 7 ? upper.substring(7) : "";
            int lt = name.indexOf('<', Math.max(close, 0));
            if (lt >= 0) b.origin = Integer.parseInt(name.substring(lt + 1, name.indexOf('>', lt)));
            readBytes(b);
            item = b;
        } else {
            skipValue();
            item = null;
        }
        return item;
    }

    // a body's data: a literal stays where it lies in data, a quoted string is copied
    private void readBytes(BodyItem b) {
        char c = skipSpacesAndPeek();
        if (c == '{') {
            int[] range = readLiteral();
            b.bytes = data;
            b.start = range[0];
            b.count = range[1];
        } else {
            String s = readString();
            if (s != null) {
                b.bytes = s.getBytes(Charset.forName("UTF-8"));
                b.count = b.bytes.length;
            }
        }
    }

    private EnvelopeData readEnvelope() {
        if (skipSpacesAndPeek() != '(') {
            readString();
            return null;
        }
        pos++;
        EnvelopeData e = new EnvelopeData();
        e.date = Message2.parseDate(readString());
        e.subject = readString();
        e.from = readAddresses();
        e.sender = readAddresses();
        e.replyTo = readAddresses();
        e.to = readAddresses();
        e.cc = readAddresses();
        e.bcc = readAddresses();
        // In-Reply-To, Message-ID and any extension
        while (skipSpacesAndPeek() != ')' && pos < data.length) skipValue();
        pos++;
        return e;
    }

    /** A list of (name adl mailbox host); group start and end markers are left out, members kept. */
    private List<MessagePart> readAddresses() {
        if (skipSpacesAndPeek() != '(') {
            readString();
            return null;
        }
        pos++;
        List<MessagePart> list = new ArrayList<>();
        while (skipSpacesAndPeek() == '(') {
            pos++;
            String name = readString();
            readString();
            String mailbox = readString();
            String host = readString();
            while (skipSpacesAndPeek() != ')' && pos < data.length) skipValue();
            pos++;
            if (host == null) continue;
            if (name != null) {
                try {
                    name = MimeUtil.decodeText(name);
                } catch (UnsupportedEncodingException ignore) {
                }
            }
            list.add(new MessagePart(mailbox == null ? host : mailbox + "@" + host, name));
        }
        pos++;
        return list;
    }

    private BodyStructureData readBody() {
        BodyStructureData b = new BodyStructureData();
        if (skipSpacesAndPeek() != '(') {
            readString();
            return b;
        }
        pos++;
        if (skipSpacesAndPeek() == '(') {
            b.type = "multipart";
            b.bodies = new ArrayList();
            while (skipSpacesAndPeek() == '(') b.bodies.add(readBody());
            b.subtype = readString();
            if (skipSpacesAndPeek() != ')') {
                b.cParams = readParams();
                if (skipSpacesAndPeek() != ')') readDisposition(b);
            }
        } else {
            b.type = readString();
            b.subtype = readString();
            b.cParams = readParams();
            b.id = readString();
            b.description = readString();
            b.encoding = readString();
            b.size = (int) readNumber();
            if (b.isNested()) {
                b.envelope = readEnvelope();
                b.bodies = new ArrayList();
                b.bodies.add(readBody());
                readNumber();
            } else if ("text".equalsIgnoreCase(b.type)) {
                readNumber();
            }
            if (skipSpacesAndPeek() != ')') {
                skipValue(); // MD5
                if (skipSpacesAndPeek() != ')') readDisposition(b);
            }
        }
        // language, location and extensions
        while (skipSpacesAndPeek() != ')' && pos < data.length) skipValue();
        pos++;
        return b;
    }

    private void readDisposition(BodyStructureData b) {
        if (skipSpacesAndPeek() != '(') {
            readString();
            return;
        }
        pos++;
        b.disposition = readString();
        b.dParams = readParams();
        while (skipSpacesAndPeek() != ')' && pos < data.length) skipValue();
        pos++;
    }

    // ("name" "value" ...) read through ParameterList, which decodes RFC 2231 names such as filename*
    private ParameterList readParams() {
        if (skipSpacesAndPeek() != '(') {
            readString();
            return null;
        }
        pos++;
        StringBuilder header = new StringBuilder();
        while (skipSpacesAndPeek() != ')' && pos < data.length) {
            String name = readString();
            String value = readString();
            if (name == null || value == null) continue;
            header.append("; ").append(name).append("=\"")
                    .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        pos++;
        return new ParameterList(header.toString());
    }
}
