package mail;

import mail.MimeTypes.ContentType;

import support.MimeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * What a message and a body part share: header fields and a MIME body. A body is either the bytes
 * it was parsed from, content set for writing, or (in subclasses) data fetched from a server.
 */
public abstract class MimeEntity {
    protected InternetHeaders headers;
    protected DataContent content;
    protected MailSession session;
    /** The body as parsed, still transfer-encoded; null for a body set here or kept on a server. */
    byte[] raw;
    /** content came from a setter, so the content headers follow it. */
    private boolean contentSet;
    /** The content changed since the content headers were last made. */
    private boolean modified;

    protected MimeEntity(MailSession session) {
        this.session = session;
    }

    /** Reads header fields and the body from data (a whole message or part). */
    void parse(byte[] data, int off, int len) throws MailException {
        ByteArrayInputStream in = new ByteArrayInputStream(data, off, len);
        headers = new InternetHeaders(in);
        int bodyLen = in.available();
        raw = Arrays.copyOfRange(data, off + len - bodyLen, off + len);
    }

    /** All values of the header, or null. */
    public List getHeader(String name) {
        return headers == null ? null : headers.getHeader(name);
    }

    /** The values joined by delimiter, or the first value when it is null; null when there is none. */
    public String getJoinedHeader(String name, String delimiter) {
        List values = getHeader(name);
        if (values == null || values.isEmpty()) return null;
        StringBuilder sb = new StringBuilder((String) values.get(0));
        for (int i = 1; delimiter != null && i < values.size(); i++) sb.append(delimiter).append(values.get(i));
        return sb.toString();
    }

    /** Replaces the header; a null value removes it. */
    public void setHeader(String name, String value) {
        if (value == null) {
            removeHeader(name);
            return;
        }
        if (headers == null) headers = new InternetHeaders();
        headers.setHeader(name, value);
    }

    protected void removeHeader(String name) {
        if (headers != null) headers.removeHeader(name);
    }

    /** The header fields, as InternetHeaders.Header. */
    public Collection getAllHeaders() throws MailException {
        return headers == null ? new ArrayList() : headers.getAllHeaders();
    }

    public Collection getMatchingHeaders(String[] names) throws MailException {
        return headers == null ? new ArrayList() : headers.getMatchingHeaders(names);
    }

    /** The Content-Type; text/plain when there is none. */
    public ContentType getContentType() throws MailException {
        String v = getJoinedHeader("Content-Type", null);
        if (v != null) return ContentType.parse(MimeUtil.unfold(v));
        if (contentSet) return content.getContentType();
        return ContentType.parse("text/plain; charset=us-ascii");
    }

    /** The Content-Transfer-Encoding, or null. */
    public String getEncoding() throws MailException {
        String v = getJoinedHeader("Content-Transfer-Encoding", null);
        return v == null ? null : MimeUtil.unfold(v).trim();
    }

    /** The disposition type ("inline", "attachment"), or null. */
    public String getDisposition() throws MailException {
        String v = getJoinedHeader("Content-Disposition", null);
        if (v == null) return null;
        int semi = v.indexOf(';');
        return (semi < 0 ? v : v.substring(0, semi)).trim();
    }

    public void setDisposition(String disposition) {
        String v = getJoinedHeader("Content-Disposition", null);
        int semi = v == null ? -1 : v.indexOf(';');
        setHeader("Content-Disposition", semi < 0 ? disposition : disposition + v.substring(semi));
    }

    /**
     * The file name from the disposition's filename parameter, else from the type's name
     * parameter, with RFC 2231 and RFC 2047 encodings decoded; null when there is none.
     */
    public String getFileName() throws MailException {
        String name = null;
        String v = getJoinedHeader("Content-Disposition", null);
        int semi = v == null ? -1 : v.indexOf(';');
        if (semi >= 0) name = new ParameterList(MimeUtil.unfold(v.substring(semi))).get("filename");
        if (name == null) name = getContentType().getParameter("name");
        if (name == null) return null;
        try {
            return MimeUtil.decodeText(name);
        } catch (UnsupportedEncodingException e) {
            throw new AddressParser("Can't decode filename");
        }
    }

    /** Sets the filename parameter of the disposition ("attachment" when there is none yet). */
    public void setFileName(String name) {
        String v = getJoinedHeader("Content-Disposition", null);
        String type = v == null ? "attachment" : v;
        int semi = type.indexOf(';');
        ParameterList params = new ParameterList(semi < 0 ? "" : MimeUtil.unfold(type.substring(semi)));
        if (semi >= 0) type = type.substring(0, semi).trim();
        params.set("filename", name);
        setHeader("Content-Disposition", type + params.toString(21 + type.length()));
    }

    public String getContentID() throws MailException {
        return getJoinedHeader("Content-ID", null);
    }

    /** Sets the Content-ID, adding the angle brackets when id has none. */
    public void setContentId(String id) {
        setHeader("Content-ID", id == null || id.startsWith("<") ? id : "<" + id + ">");
    }

    /** The body size in bytes, or -1 when not known. */
    public int getSize() {
        return raw == null ? -1 : raw.length;
    }

    /** The body as it is transferred, still base64 or quoted-printable encoded. */
    public InputStream getInputStream() throws MailException {
        if (raw != null) return new ByteArrayInputStream(raw);
        if (!contentSet) throw new MailException("No content");
        if (modified) finishParts();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            writeBody(b);
        } catch (IOException e) {
            throw new MailException(e.getMessage(), e);
        }
        return new ByteArrayInputStream(b.toByteArray());
    }

    /** The content; for a parsed or fetched body it reads this entity's own data. */
    public DataContent getDataHandler() throws MailException {
        if (content == null) content = new DataContent.SourceContent(new MultipartBase(this));
        return content;
    }

    public void setDataHandler(DataContent content) {
        this.content = content;
        raw = null;
        contentSet = modified = true;
        removeHeader("Content-Transfer-Encoding");
    }

    /** Sets text content; a null charset picks us-ascii or utf-8; subtype is "plain", "html", ... */
    public void setContent(String text, String charset, String subtype) {
        setDataHandler(new DataContent.TextContent(text, charset, subtype));
    }

    public void setBody(MimeMultipart multipart) {
        multipart.parent = this;
        setDataHandler(new DataContent.MultipartContent(multipart));
    }

    /** Sets content read from a source, such as a file to attach. */
    public void setBodySource(DataContent.Body body) {
        setDataHandler(new DataContent.SourceContent(body));
    }

    /**
     * Makes the content headers (Content-Type, Content-Transfer-Encoding) fit content that was
     * set, here and in the parts of a multipart. Parsed and fetched bodies keep their headers.
     */
    public void updateHeaders() throws MailException {
        if (!contentSet) return;
        if (content instanceof DataContent.MultipartContent) {
            MimeMultipart multipart = ((DataContent.MultipartContent) content).getContent();
            multipart.updateHeaders();
            setHeader("Content-Type", multipart.getContentType().toString());
        } else {
            ContentType type = content.getContentType();
            if (type == null) type = new ContentType("application", "octet-stream");
            String file = type.getParameter("name") != null ? null : getFileName();
            if (file != null) {
                type = ContentType.parse(MimeUtil.unfold(type.toString()));
                type.setParam("name", file);
            }
            setHeader("Content-Type", type.toString());
            if (content instanceof DataContent.MessageContent)
                removeHeader("Content-Transfer-Encoding");
            else if (getEncoding() == null)
                setHeader("Content-Transfer-Encoding", content instanceof DataContent.TextContent
                        ? (((DataContent.TextContent) content).is7bit() ? "7bit" : "quoted-printable") : "base64");
        }
        modified = false;
    }

    /** Brings the headers of this entity and all its parts in line with their content. */
    public void finishParts() throws MailSession.SessionException {
        try {
            updateHeaders();
        } catch (MailSession.SessionException e) {
            throw e;
        } catch (MailException e) {
            throw new MailSession.SessionException(e.getMessage(), e);
        }
    }

    /** Writes the entity as MIME: header fields, an empty line and the encoded body, with CRLF line ends. */
    public void writeTo(OutputStream out) throws IOException {
        try {
            if (modified) finishParts();
            InternetHeaders h = new InternetHeaders();
            h.headers.addAll(getAllHeaders());
            h.writeTo(out);
            out.write('\r');
            out.write('\n');
            writeBody(out);
        } catch (MailException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private void writeBody(OutputStream out) throws IOException, MailException {
        if (raw != null) {
            out.write(raw);
        } else if (!contentSet) {
            InputStream in = getInputStream();
            try {
                DataContent.copy(in, out);
            } finally {
                in.close();
            }
        } else if (content instanceof DataContent.MultipartContent) {
            ((DataContent.MultipartContent) content).getContent().writeTo(out);
        } else if (content instanceof DataContent.MessageContent) {
            ((DataContent.MessageContent) content).getContent().writeTo(out);
        } else {
            OutputStream enc = MimeUtil.encode(out, getEncoding());
            content.writeTo(enc);
            enc.close();
        }
    }

    /** The decoded data of an entity, with its type: the default content source of a part. */
    public static class MultipartBase implements DataContent.Body {
        protected final MimeEntity part;

        protected MultipartBase(MimeEntity part) {
            this.part = part;
        }

        @Override
        public InputStream openStream() throws IOException {
            try {
                return MimeUtil.decode(part.getInputStream(), part.getEncoding());
            } catch (MailException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public ContentType getContentType() {
            try {
                return part.getContentType();
            } catch (MailException e) {
                return new ContentType("application", "octet-stream");
            }
        }
    }
}
