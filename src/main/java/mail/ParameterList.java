package mail;

import support.MimeUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The parameters of a Content-Type or Content-Disposition header ("; name=value" pairs). Names
 * are matched without regard to case. RFC 2231 values (name*=charset''%XX, and continuations
 * name*0, name*1*, ...) are decoded when read and produced when a value is not plain ASCII.
 */
public class ParameterList {
    private static final String TSPECIALS = "()<>@,;:\\\"/[]?=";
    /** lower-case name -> {name as given, value} */
    private final Map<String, String[]> params = new LinkedHashMap<>();

    public ParameterList() {
    }

    /** Parses the parameter part of a header, starting at its first ';'. Malformed pairs are skipped. */
    public ParameterList(String s) {
        // name -> raw pieces; RFC 2231 sections are joined after all pairs are read
        Map<String, TreeMap<Integer, String[]>> sections = new LinkedHashMap<>();
        int i = 0, n = s == null ? 0 : s.length();
        while (i < n) {
            int semi = nextSemicolon(s, i);
            if (semi < 0) break;
            i = semi + 1;
            int eq = s.indexOf('=', i);
            int next = nextSemicolon(s, i);
            if (eq < 0 || (next >= 0 && next < eq)) continue;
            String name = s.substring(i, eq).trim();
            int j = eq + 1;
            while (j < n && (s.charAt(j) == ' ' || s.charAt(j) == '\t' || s.charAt(j) == '\r' || s.charAt(j) == '\n')) j++;
            String value;
            if (j < n && s.charAt(j) == '"') {
                StringBuilder sb = new StringBuilder();
                for (j++; j < n && s.charAt(j) != '"'; j++) {
                    char c = s.charAt(j);
                    if (c == '\\' && j + 1 < n) c = s.charAt(++j);
                    if (c != '\r' && c != '\n') sb.append(c);
                }
                value = sb.toString();
                i = j + 1;
            } else {
                int end = nextSemicolon(s, j);
                if (end < 0) end = n;
                value = s.substring(j, end).trim();
                i = end;
            }
            if (name.isEmpty()) continue;
            // name*  name*3  name*3*  are RFC 2231 forms
            int star = name.indexOf('*');
            if (star < 0) {
                put(name, value);
                continue;
            }
            String base = name.substring(0, star);
            String rest = name.substring(star + 1);
            boolean extended = rest.endsWith("*") || rest.isEmpty();
            if (rest.endsWith("*")) rest = rest.substring(0, rest.length() - 1);
            int section;
            try {
                section = rest.isEmpty() ? 0 : Integer.parseInt(rest);
            } catch (NumberFormatException e) {
                put(name, value);
                continue;
            }
            String key = base.toLowerCase(Locale.US);
            if (!sections.containsKey(key)) sections.put(key, new TreeMap<Integer, String[]>());
            sections.get(key).put(section, new String[]{base, value, extended ? "*" : ""});
        }
        for (TreeMap<Integer, String[]> parts : sections.values())
            put(parts.firstEntry().getValue()[0], join(parts));
    }

    // Index of the next ';' at or after from that is outside quotes, or -1.
    private static int nextSemicolon(String s, int from) {
        boolean quoted = false;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && quoted) i++;
            else if (c == '"') quoted = !quoted;
            else if (c == ';' && !quoted) return i;
        }
        return -1;
    }

    // Decodes and joins RFC 2231 sections; the charset comes from the first extended section.
    private static String join(TreeMap<Integer, String[]> parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String charset = null;
        boolean first = true;
        for (String[] p : parts.values()) {
            String v = p[1];
            if (p[2].equals("*")) {
                if (first) {
                    int q1 = v.indexOf('\''), q2 = q1 < 0 ? -1 : v.indexOf('\'', q1 + 1);
                    if (q2 >= 0) {
                        charset = v.substring(0, q1);
                        v = v.substring(q2 + 1);
                    }
                }
                for (int i = 0; i < v.length(); i++) {
                    char c = v.charAt(i);
                    int hi, lo;
                    if (c == '%' && i + 2 < v.length() && (hi = Character.digit(v.charAt(i + 1), 16)) >= 0
                            && (lo = Character.digit(v.charAt(i + 2), 16)) >= 0) {
                        bytes.write(hi * 16 + lo);
                        i += 2;
                    } else bytes.write(c);
                }
            } else {
                byte[] b = v.getBytes(Charset.forName("UTF-8"));
                bytes.write(b, 0, b.length);
            }
            first = false;
        }
        String cs = MimeUtil.javaCharset(charset);
        return new String(bytes.toByteArray(), Charset.forName(cs != null ? cs : "UTF-8"));
    }

    private void put(String name, String value) {
        params.put(name.toLowerCase(Locale.US), new String[]{name, value});
    }

    /** The decoded value of a parameter, or null. */
    public String get(String name) {
        String[] p = params.get(name.toLowerCase(Locale.US));
        return p == null ? null : p[1];
    }

    public void set(String name, String value) {
        put(name, value);
    }

    public void remove(String name) {
        params.remove(name.toLowerCase(Locale.US));
    }

    public int size() {
        return params.size();
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * The parameters as "; name=value" text, each pair moved to a new line when it would pass 76
     * characters; used is the length already taken on the current line.
     */
    public String toString(int used) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : params.values()) {
            for (String pair : format(p[0], p[1])) {
                sb.append(';');
                used++;
                if (used + pair.length() + 1 > 76) {
                    sb.append("\r\n\t");
                    used = 8;
                } else {
                    sb.append(' ');
                    used++;
                }
                sb.append(pair);
                used += pair.length();
            }
        }
        return sb.toString();
    }

    // name=value, quoted as needed; non-ASCII values in RFC 2231 form, cut into sections when long.
    private static List<String> format(String name, String value) {
        List<String> out = new ArrayList<>();
        boolean ascii = true;
        for (int i = 0; i < value.length() && ascii; i++)
            ascii = value.charAt(i) >= ' ' && value.charAt(i) < 127;
        if (ascii) {
            out.add(name + "=" + MimeUtil.quote(value, TSPECIALS));
            return out;
        }
        StringBuilder enc = new StringBuilder("UTF-8''");
        for (byte b : value.getBytes(Charset.forName("UTF-8"))) {
            int c = b & 255;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "!#$&+-.^_`|~".indexOf(c) >= 0)
                enc.append((char) c);
            else enc.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                    .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
        }
        if (name.length() + enc.length() + 2 <= 70) {
            out.add(name + "*=" + enc);
            return out;
        }
        // sections of about 60 characters, never splitting a %XX escape
        int i = 0;
        for (int section = 0; i < enc.length(); section++) {
            int end = Math.min(enc.length(), i + 60);
            if (end < enc.length() && enc.lastIndexOf("%", end - 1) > end - 3) end = enc.lastIndexOf("%", end - 1);
            out.add(name + "*" + section + "*=" + enc.substring(i, end));
            i = end;
        }
        return out;
    }
}
