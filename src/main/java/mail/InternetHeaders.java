package mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of header fields, as read from a message or part. Values are kept as they came,
 * folding included; names are matched without regard to case.
 */
public class InternetHeaders {
    public List<Header> headers = new ArrayList<>();

    /** One header field. */
    public static class Header {
        public String name;
        String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /** The raw value after the colon, leading white space removed, folding kept. */
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name + ": " + value;
        }
    }

    public InternetHeaders() {
    }

    public InternetHeaders(InputStream in) throws MailException {
        load(in);
    }

    /**
     * Reads header lines up to the empty line that ends them (or the end of the stream) and adds
     * them. LF and CRLF line ends are both accepted; bytes that are not valid UTF-8 are read as
     * ISO-8859-1.
     */
    public void load(InputStream in) throws MailException {
        try {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            StringBuilder field = null;
            for (;;) {
                line.reset();
                int c;
                while ((c = in.read()) >= 0 && c != '\n') line.write(c);
                byte[] b = line.toByteArray();
                int len = b.length;
                if (len > 0 && b[len - 1] == '\r') len--;
                if (len == 0) break;
                String text = decode(b, len);
                if ((text.charAt(0) == ' ' || text.charAt(0) == '\t') && field != null)
                    field.append("\r\n").append(text);
                else {
                    if (field != null) addLine(field.toString());
                    field = new StringBuilder(text);
                }
                if (c < 0) break;
            }
            if (field != null) addLine(field.toString());
        } catch (IOException e) {
            throw new MailException("Error reading headers", e);
        }
    }

    private static String decode(byte[] b, int len) {
        try {
            return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b, 0, len)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, 0, len, Charset.forName("ISO-8859-1"));
        }
    }

    // A line without a colon is not a header field and is dropped.
    private void addLine(String line) {
        int colon = line.indexOf(':');
        if (colon <= 0) return;
        int i = colon + 1;
        while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
        headers.add(new Header(line.substring(0, colon).trim(), line.substring(i)));
    }

    /** All values of the named header in order, or null when there is none. */
    public List<String> getHeader(String name) {
        List<String> values = null;
        for (Header h : headers) {
            if (h.name.equalsIgnoreCase(name)) {
                if (values == null) values = new ArrayList<>();
                values.add(h.value);
            }
        }
        return values;
    }

    /**
     * The values of the named header joined by delimiter, or only the first value when delimiter is
     * null; null when there is none.
     */
    public String getJoinedHeader(String name, String delimiter) {
        List<String> values = getHeader(name);
        if (values == null) return null;
        if (delimiter == null || values.size() == 1) return values.get(0);
        StringBuilder sb = new StringBuilder(values.get(0));
        for (int i = 1; i < values.size(); i++) sb.append(delimiter).append(values.get(i));
        return sb.toString();
    }

    /** Replaces the first field of that name and removes the others; appends when there is none. */
    public void setHeader(String name, String value) {
        boolean found = false;
        for (Iterator<Header> it = headers.iterator(); it.hasNext(); ) {
            Header h = it.next();
            if (!h.name.equalsIgnoreCase(name)) continue;
            if (found) it.remove();
            else {
                h.value = value;
                found = true;
            }
        }
        if (!found) addHeader(name, value);
    }

    public void addHeader(String name, String value) {
        headers.add(new Header(name, value));
    }

    public void removeHeader(String name) {
        for (Iterator<Header> it = headers.iterator(); it.hasNext(); )
            if (it.next().name.equalsIgnoreCase(name)) it.remove();
    }

    public Collection<Header> getAllHeaders() {
        return new ArrayList<>(headers);
    }

    /** The fields whose names are in the given list. */
    public Collection<Header> getMatchingHeaders(String[] names) {
        List<Header> out = new ArrayList<>();
        for (Header h : headers)
            for (String n : names)
                if (h.name.equalsIgnoreCase(n)) {
                    out.add(h);
                    break;
                }
        return out;
    }

    /** Writes the fields with CRLF line ends, without the empty line that follows them. */
    public void writeTo(OutputStream out) throws IOException {
        for (Header h : headers) {
            String v = h.value == null ? "" : h.value.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\r\n");
            out.write((h.name + ": " + v + "\r\n").getBytes(Charset.forName("UTF-8")));
        }
    }
}
