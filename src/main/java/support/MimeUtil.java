package support;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * MIME text helpers: RFC 2047 encoded words, header folding, quoting, charset names and the
 * base64 / quoted-printable transfer encodings.
 */
public final class MimeUtil {
    /**
     * Longest header line that fold() produces; longest encoded word, 75 in RFC 2047, less room for
     * a header name such as "Subject: " so that the first line fits too.
     */
    private static final int LINE = 76, WORD = 66;
    private static final char[] B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private MimeUtil() {
    }

    /**
     * Decodes the encoded words in a header text. White space between two encoded words is
     * dropped, and adjacent words in one charset are decoded together, so a character split over
     * two words survives. A malformed word stays as it is.
     */
    public static String decodeText(String text) throws UnsupportedEncodingException {
        if (text == null || text.indexOf("=?") < 0)
            return text;
        StringBuilder out = new StringBuilder(text.length());
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        String pendingCharset = null;
        int pos = 0;
        for (;;) {
            int start = text.indexOf("=?", pos);
            int end = start < 0 ? -1 : wordEnd(text, start);
            if (end < 0) break;
            String[] word = splitWord(text.substring(start, end));
            if (word == null) {
                // "=?" that starts no encoded word: keep it and go on after it
                flush(out, pending, pendingCharset);
                pendingCharset = null;
                out.append(text, pos, start + 2);
                pos = start + 2;
                continue;
            }
            String gap = text.substring(pos, start);
            boolean adjacent = pendingCharset != null && gap.trim().isEmpty();
            if (!adjacent || !pendingCharset.equalsIgnoreCase(word[0])) {
                flush(out, pending, pendingCharset);
                if (!adjacent) out.append(gap);
                pendingCharset = word[0];
            }
            byte[] bytes = word[1].equalsIgnoreCase("B") ? decodeBase64(word[2]) : decodeQ(word[2]);
            pending.write(bytes, 0, bytes.length);
            pos = end;
        }
        flush(out, pending, pendingCharset);
        return out.append(text, pos, text.length()).toString();
    }

    // Index after the "?=" that ends the encoded word starting at start, or -1.
    private static int wordEnd(String text, int start) {
        int q1 = text.indexOf('?', start + 2);
        if (q1 < 0 || q1 + 2 >= text.length() || text.charAt(q1 + 2) != '?') return -1;
        int q3 = text.indexOf("?=", q1 + 3);
        return q3 < 0 ? -1 : q3 + 2;
    }

    // {charset, encoding, text} of "=?charset?e?text?=", or null when it is not a valid word.
    private static String[] splitWord(String w) {
        int q1 = w.indexOf('?', 2);
        String charset = w.substring(2, q1);
        String enc = w.substring(q1 + 1, q1 + 2);
        String data = w.substring(q1 + 3, w.length() - 2);
        int star = charset.indexOf('*');       // RFC 2231 language suffix
        if (star >= 0) charset = charset.substring(0, star);
        if (charset.isEmpty() || !(enc.equalsIgnoreCase("B") || enc.equalsIgnoreCase("Q")))
            return null;
        for (int i = 0; i < data.length(); i++)
            if (data.charAt(i) <= ' ') return null;
        return new String[]{charset, enc, data};
    }

    private static void flush(StringBuilder out, ByteArrayOutputStream pending, String charset)
            throws UnsupportedEncodingException {
        if (pending.size() == 0) return;
        String cs = javaCharset(charset);
        if (cs == null) throw new UnsupportedEncodingException(charset);
        out.append(new String(pending.toByteArray(), Charset.forName(cs)));
        pending.reset();
    }

    private static byte[] decodeQ(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int hi, lo;
            if (c == '_') b.write(' ');
            else if (c == '=' && i + 2 < s.length() && (hi = Character.digit(s.charAt(i + 1), 16)) >= 0
                    && (lo = Character.digit(s.charAt(i + 2), 16)) >= 0) {
                b.write(hi * 16 + lo);
                i += 2;
            } else b.write(c);
        }
        return b.toByteArray();
    }

    /**
     * Encodes a header text as UTF-8 encoded words when it holds anything but printable ASCII;
     * plain ASCII comes back unchanged. Long texts become several words separated by spaces, so
     * fold() can break the line between them. The Q form is used when most characters are plain.
     */
    public static String encodeText(String text) {
        if (text == null || isPlain(text)) return text;
        byte[] all = text.getBytes(Charset.forName("UTF-8"));
        int plain = 0;
        for (byte b : all) if (qSafe(b)) plain++;
        boolean q = plain * 3 > all.length * 2;
        String prefix = q ? "=?UTF-8?Q?" : "=?UTF-8?B?";
        int room = WORD - prefix.length() - 2;
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            // take whole code points while the encoded word still fits
            int j = i, qLen = 0, bytes = 0;
            while (j < text.length()) {
                int n = Character.charCount(text.codePointAt(j));
                byte[] cb = text.substring(j, j + n).getBytes(Charset.forName("UTF-8"));
                int add = 0;
                for (byte b : cb) add += qSafe(b) ? 1 : 3;
                int len = q ? qLen + add : (bytes + cb.length + 2) / 3 * 4;
                if (len > room && j > i) break;
                qLen += add;
                bytes += cb.length;
                j += n;
            }
            byte[] chunk = text.substring(i, j).getBytes(Charset.forName("UTF-8"));
            if (out.length() > 0) out.append(' ');
            out.append(prefix);
            if (q) {
                for (byte b : chunk) {
                    if (b == ' ') out.append('_');
                    else if (qSafe(b)) out.append((char) b);
                    else out.append('=').append(HEX[(b >> 4) & 15]).append(HEX[b & 15]);
                }
            } else out.append(encodeBase64(chunk));
            out.append("?=");
            i = j;
        }
        return out.toString();
    }

    // Characters that stand for themselves in a Q-encoded word, in any header position (RFC 2047 5(3)).
    private static boolean qSafe(byte b) {
        return (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                || b == '!' || b == '*' || b == '+' || b == '-' || b == '/' || b == ' ';
    }

    private static boolean isPlain(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c < ' ' && c != '\t') || c > '~') return false;
        }
        return !s.contains("=?");
    }

    /**
     * Folds a header value so that lines stay within 76 characters where white space allows,
     * breaking before a space or tab. used is the length already taken on the first line, such as
     * the header name and ": ".
     */
    public static String fold(int used, String s) {
        if (s == null) return null;
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\t')) end--;
        s = s.substring(0, end);
        StringBuilder sb = new StringBuilder(s.length() + 8);
        while (used + s.length() > LINE) {
            int cut = -1;
            for (int i = 1; i < s.length(); i++) {
                if (isBlank(s.charAt(i)) && !isBlank(s.charAt(i - 1))) {
                    // the last break that still fits, else the first one there is
                    if (used + i > LINE && cut > 0) break;
                    cut = i;
                    if (used + i > LINE) break;
                }
            }
            if (cut < 0) break;
            sb.append(s, 0, cut).append("\r\n");
            s = s.substring(cut);
            used = 0;
        }
        return sb.append(s).toString();
    }

    private static boolean isBlank(char c) {
        return c == ' ' || c == '\t';
    }

    /** Undoes fold(): line breaks followed by white space are removed. */
    public static String unfold(String s) {
        if (s == null || (s.indexOf('\n') < 0 && s.indexOf('\r') < 0)) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\r' || c == '\n') {
                int j = i;
                while (j < s.length() && (s.charAt(j) == '\r' || s.charAt(j) == '\n')) j++;
                if (j < s.length() && (s.charAt(j) == ' ' || s.charAt(j) == '\t') || j == s.length()) {
                    i = j - 1;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Returns word as is when it holds no white space and none of specials, else as a quoted string. */
    public static String quote(String word, String specials) {
        boolean needs = word.isEmpty();
        for (int i = 0; i < word.length() && !needs; i++) {
            char c = word.charAt(i);
            needs = c <= ' ' || c >= 127 || c == '"' || c == '\\' || specials.indexOf(c) >= 0;
        }
        if (!needs) return word;
        StringBuilder sb = new StringBuilder(word.length() + 2).append('"');
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** The Java name of a MIME charset, or null when this runtime has no such charset. */
    public static String javaCharset(String charset) {
        if (charset == null) return null;
        String cs = charset.trim();
        if (cs.length() > 1 && cs.startsWith("\"") && cs.endsWith("\"")) cs = cs.substring(1, cs.length() - 1);
        try {
            return Charset.isSupported(cs) ? Charset.forName(cs).name() : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Wraps a stream of transfer-encoded data so that reading gives the decoded bytes. */
    public static InputStream decode(InputStream in, String encoding) {
        String e = encoding == null ? "" : encoding.trim().toLowerCase(Locale.US);
        if (e.equals("base64")) return new Base64InputStream(in);
        if (e.equals("quoted-printable")) return new QPInputStream(in);
        return in;
    }

    /**
     * Wraps out so that written bytes leave it transfer-encoded. close() on the result ends the
     * encoding and flushes, but leaves out open.
     */
    public static OutputStream encode(OutputStream out, String encoding) {
        String e = encoding == null ? "" : encoding.trim().toLowerCase(Locale.US);
        if (e.equals("base64")) return new Base64OutputStream(out);
        if (e.equals("quoted-printable")) return new QPOutputStream(out);
        return new FilterOutputStream(out) {
            @Override public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override public void close() throws IOException {
                flush();
            }
        };
    }

    static String encodeBase64(byte[] data) {
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 255) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 255) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 255;
            sb.append(B64[n >> 18]).append(B64[(n >> 12) & 63]);
            sb.append(i + 1 < data.length ? B64[(n >> 6) & 63] : '=');
            sb.append(i + 2 < data.length ? B64[n & 63] : '=');
        }
        return sb.toString();
    }

    static byte[] decodeBase64(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream(s.length() * 3 / 4);
        int acc = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = b64Value(s.charAt(i));
            if (v == -2) break;
            if (v < 0) continue;
            acc = (acc << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                b.write((acc >> bits) & 255);
            }
        }
        return b.toByteArray();
    }

    // 0..63 for alphabet characters, -2 for the '=' pad, -1 for anything to skip
    private static int b64Value(int c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        return c == '=' ? -2 : -1;
    }

    /** Decodes base64, skipping line breaks and other characters outside the alphabet. */
    private static class Base64InputStream extends InputStream {
        private final InputStream in;
        private final byte[] out = new byte[3];
        private int outPos, outLen;
        private boolean eof;

        Base64InputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            while (outPos == outLen) {
                if (eof) return -1;
                fill();
            }
            return out[outPos++] & 255;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            int n = 0;
            while (n < len) {
                if (outPos == outLen) {
                    if (eof || (n > 0 && in.available() <= 0)) break;
                    fill();
                    continue;
                }
                b[off + n++] = out[outPos++];
            }
            return n == 0 ? -1 : n;
        }

        private void fill() throws IOException {
            int acc = 0, got = 0;
            while (got < 4) {
                int c = in.read();
                if (c < 0) {
                    eof = true;
                    break;
                }
                int v = b64Value(c);
                if (v == -2) {
                    eof = true;
                    break;
                }
                if (v < 0) continue;
                acc = (acc << 6) | v;
                got++;
            }
            outPos = 0;
            outLen = got == 4 ? 3 : got == 3 ? 2 : got == 2 ? 1 : 0;
            acc <<= 6 * (4 - got);
            out[0] = (byte) (acc >> 16);
            out[1] = (byte) (acc >> 8);
            out[2] = (byte) acc;
        }
    }

    /** Writes base64 in lines of 76 characters ending in CRLF. */
    private static class Base64OutputStream extends FilterOutputStream {
        private final byte[] buf = new byte[3];
        private int len, column;

        Base64OutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            buf[len++] = (byte) b;
            if (len == 3) emit();
        }

        @Override
        public void write(byte[] b, int off, int n) throws IOException {
            for (int i = 0; i < n; i++) write(b[off + i]);
        }

        private void emit() throws IOException {
            byte[] data = new byte[len];
            System.arraycopy(buf, 0, data, 0, len);
            if (column == LINE) {
                out.write('\r');
                out.write('\n');
                column = 0;
            }
            String s = encodeBase64(data);
            for (int i = 0; i < s.length(); i++) out.write(s.charAt(i));
            column += 4;
            len = 0;
        }

        @Override
        public void close() throws IOException {
            if (len > 0) emit();
            if (column > 0) {
                out.write('\r');
                out.write('\n');
                column = 0;
            }
            flush();
        }
    }

    /** Decodes quoted-printable: "=XX" escapes and "=" soft line breaks. */
    private static class QPInputStream extends InputStream {
        private final java.io.PushbackInputStream in;

        QPInputStream(InputStream in) {
            this.in = new java.io.PushbackInputStream(in, 2);
        }

        @Override
        public int read() throws IOException {
            for (;;) {
                int c = in.read();
                if (c != '=') return c;
                int a = in.read();
                if (a == '\r' || a == '\n') {
                    if (a == '\r') {
                        int b = in.read();
                        if (b != '\n' && b >= 0) in.unread(b);
                    }
                    continue;       // soft line break
                }
                if (a < 0) return '=';
                int b = in.read();
                int hi = Character.digit(a, 16), lo = b < 0 ? -1 : Character.digit(b, 16);
                if (hi >= 0 && lo >= 0) return hi * 16 + lo;
                // not an escape: give the characters back as they are
                if (b >= 0) in.unread(b);
                in.unread(a);
                return '=';
            }
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            int n = 0;
            while (n < len) {
                int c = read();
                if (c < 0) break;
                buf[off + n++] = (byte) c;
                if (in.available() <= 0) break;
            }
            return n == 0 && len > 0 ? -1 : n;
        }
    }

    /**
     * Writes quoted-printable for text: line breaks (LF or CRLF) stay hard breaks written as CRLF,
     * other lines are cut with soft breaks at 76 characters, and white space before a break is
     * escaped.
     */
    private static class QPOutputStream extends FilterOutputStream {
        private int column;
        private int pendingSpace = -1;
        private boolean cr;

        QPOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            b &= 255;
            if (cr && b != '\n') {
                cr = false;
                if (pendingSpace >= 0) put1(pendingSpace);
                pendingSpace = -1;
                put3('\r');
            }
            if (b == '\r') {
                cr = true;
                return;
            }
            if (b == '\n') {
                cr = false;
                if (pendingSpace >= 0) put3(pendingSpace);
                pendingSpace = -1;
                out.write('\r');
                out.write('\n');
                column = 0;
                return;
            }
            if (pendingSpace >= 0) {
                put1(pendingSpace);
                pendingSpace = -1;
            }
            if (b == ' ' || b == '\t') pendingSpace = b;
            else if (b < ' ' || b == '=' || b > '~') put3(b);
            else put1(b);
        }

        @Override
        public void write(byte[] b, int off, int n) throws IOException {
            for (int i = 0; i < n; i++) write(b[off + i]);
        }

        private void put1(int b) throws IOException {
            room(1);
            out.write(b);
            column++;
        }

        private void put3(int b) throws IOException {
            room(3);
            out.write('=');
            out.write(HEX[b >> 4]);
            out.write(HEX[b & 15]);
            column += 3;
        }

        // soft line break when n more characters and the "=" would pass 76
        private void room(int n) throws IOException {
            if (column + n > LINE - 1) {
                out.write('=');
                out.write('\r');
                out.write('\n');
                column = 0;
            }
        }

        @Override
        public void close() throws IOException {
            if (cr) {
                if (pendingSpace >= 0) put1(pendingSpace);
                pendingSpace = -1;
                put3('\r');
            }
            cr = false;
            if (pendingSpace >= 0) put3(pendingSpace);
            pendingSpace = -1;
            flush();
        }
    }
}
