package mail;

import mail.MimeTypes.ContentType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** The parts of a multipart body, with the boundary that separates them when written. */
public class MimeMultipart implements DataContent.Parts.Provider {
    private static int counter;
    /** The message or part whose body this is. */
    public MimeEntity parent;
    private final MailSession session;
    private final List<MimeBodyPart> parts = new ArrayList<>();
    private final ContentType type;

    public MimeMultipart(MailSession session) {
        this(session, "mixed");
    }

    /** A new multipart/subtype with a fresh boundary. */
    public MimeMultipart(MailSession session, String subtype) {
        this.session = session;
        type = new ContentType("multipart", subtype);
        synchronized (MimeMultipart.class) {
            type.setParam("boundary", "----=_Part_" + (counter++) + "_" + System.identityHashCode(this) + "." + System.currentTimeMillis());
        }
    }

    /** The parts a provider hands out, such as the parts of a message on a server. */
    MimeMultipart(DataContent.Parts.Provider provider) {
        session = null;
        if (provider instanceof MimeEntity.MultipartBase) parent = ((MimeEntity.MultipartBase) provider).part;
        type = provider instanceof DataContent.Body ? ((DataContent.Body) provider).getContentType()
                : new ContentType("multipart", "mixed");
        for (int i = 0; i < provider.getCount(); i++) addPart(provider.getBodyPart(i));
    }

    /**
     * Parses the parts of multipart data: each starts after a "--boundary" line and ends before
     * the line break in front of the next one; "--boundary--" ends the list, or the data ends.
     */
    MimeMultipart(DataContent.Body source, MailSession session) throws MailException, IOException {
        this.session = session;
        if (source instanceof MimeEntity.MultipartBase) parent = ((MimeEntity.MultipartBase) source).part;
        type = source.getContentType();
        String boundary = type.getParameter("boundary");
        if (boundary == null) throw new MailException("Missing boundary parameter");
        byte[] data = DataContent.readAll(source.openStream());
        byte[] delim = ("--" + boundary).getBytes(Charset.forName("ISO-8859-1"));
        int partStart = -1;
        for (int line = 0; line < data.length; ) {
            int next = line;
            while (next < data.length && data[next] != '\n') next++;
            next = Math.min(next + 1, data.length);
            int close = delimiter(data, line, next, delim);
            if (close >= 0) {
                if (partStart >= 0) addParsed(data, partStart, lineBreakStart(data, partStart, line));
                if (close == 1) return;
                partStart = next;
            }
            line = next;
        }
        // no closing delimiter: the last part runs to the end
        if (partStart >= 0 && partStart < data.length) addParsed(data, partStart, data.length);
    }

    // 0 for a "--boundary" line, 1 for "--boundary--", -1 for any other line
    private static int delimiter(byte[] data, int from, int to, byte[] delim) {
        if (to - from < delim.length) return -1;
        for (int i = 0; i < delim.length; i++) if (data[from + i] != delim[i]) return -1;
        int i = from + delim.length;
        int result = 0;
        if (i + 1 < to && data[i] == '-' && data[i + 1] == '-') {
            result = 1;
            i += 2;
        }
        for (; i < to; i++) if (data[i] != ' ' && data[i] != '\t' && data[i] != '\r' && data[i] != '\n') return -1;
        return result;
    }

    // The line break before a delimiter line belongs to the delimiter.
    private static int lineBreakStart(byte[] data, int min, int line) {
        int end = line;
        if (end > min && data[end - 1] == '\n') end--;
        if (end > min && data[end - 1] == '\r') end--;
        return end;
    }

    private void addParsed(byte[] data, int from, int to) throws MailException {
        MimeBodyPart part = new MimeBodyPart(session);
        part.parse(data, from, to - from);
        addPart(part);
    }

    public void addPart(MimeBodyPart part) {
        part.parent = this;
        parts.add(part);
    }

    /** Sets a parameter of the multipart type, e.g. "protocol" of multipart/signed. */
    public void setParam(String name, String value) {
        type.setParam(name, value);
    }

    public ContentType getContentType() {
        return type;
    }

    @Override
    public int getCount() {
        return parts.size();
    }

    @Override
    public MimeBodyPart getBodyPart(int index) {
        return parts.get(index);
    }

    void updateHeaders() throws MailException {
        for (MimeBodyPart p : parts) p.updateHeaders();
    }

    /** Writes the parts between boundary lines, ending with the closing one. */
    public void writeTo(OutputStream out) throws IOException {
        byte[] delim = ("--" + type.getParameter("boundary")).getBytes(Charset.forName("ISO-8859-1"));
        for (MimeBodyPart p : parts) {
            out.write(delim);
            out.write(new byte[]{'\r', '\n'});
            p.writeTo(out);
            out.write(new byte[]{'\r', '\n'});
        }
        out.write(delim);
        out.write(new byte[]{'-', '-', '\r', '\n'});
    }
}
