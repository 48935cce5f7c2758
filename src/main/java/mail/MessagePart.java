package mail;

import support.MimeUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** An internet mail address with an optional display name (RFC 5322 mailbox). */
public class MessagePart {
    private static final String SPECIALS = "()<>@,;:\\\".[]";
    private final String address;
    private final String name;

    public MessagePart(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    /** The display name, encoded words decoded, or null. */
    public String getName() {
        return name;
    }

    /** Addresses are equal when their address parts are, ignoring case. */
    @Override
    public boolean equals(Object o) {
        return o instanceof MessagePart && address != null && address.equalsIgnoreCase(((MessagePart) o).address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.toLowerCase(Locale.US).hashCode();
    }

    /** The header form: a quoted or RFC 2047 encoded name followed by the address in angle brackets. */
    @Override
    public String toString() {
        if (name == null || name.isEmpty()) return address;
        String encoded = MimeUtil.encodeText(name);
        String phrase = encoded.equals(name) ? MimeUtil.quote(name, SPECIALS) : encoded;
        return phrase + " <" + address + ">";
    }

    /** The addresses joined by ", " and folded; used is the length of "Name: " on the first line. */
    public static String toString(List<MessagePart> list, int used) {
        StringBuilder sb = new StringBuilder();
        for (MessagePart p : list) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(p);
        }
        return MimeUtil.fold(used, sb.toString());
    }

    /**
     * Parses an address list: display names (quoted, encoded or plain), angle addresses, a name in
     * a comment after a bare address, and groups, whose members join the list. With strict set,
     * unbalanced quotes, comments or brackets and addresses with white space are errors; without
     * it they are read as far as they go.
     */
    public static List<MessagePart> parseList(String s, boolean strict) throws AddressParser.AddressParseException {
        List<MessagePart> out = new ArrayList<>();
        if (s == null) return out;
        s = MimeUtil.unfold(s);
        StringBuilder raw = new StringBuilder();       // address text outside <>, quotes kept
        StringBuilder phrase = new StringBuilder();    // the same tokens as a display name
        String angle = null, comment = null;
        boolean space = false, spaced = false, inGroup = false;
        int n = s.length();
        for (int i = 0; i <= n; i++) {
            char c = i < n ? s.charAt(i) : ',';
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                space = true;
                continue;
            }
            if (c == ',' || c == ';' || (c == ':' && angle == null)) {
                if (c == ':') {
                    // "group name:" starts a group; the name is not an address
                    if (inGroup && strict) throw new AddressParser.AddressParseException("Nested group");
                    inGroup = true;
                } else {
                    add(out, raw, phrase, angle, comment, spaced, strict);
                    if (c == ';') {
                        if (!inGroup && strict) throw new AddressParser.AddressParseException("Unexpected ;");
                        inGroup = false;
                    }
                }
                raw.setLength(0);
                phrase.setLength(0);
                angle = comment = null;
                space = spaced = false;
                continue;
            }
            if (c == '(') {
                int depth = 1, j = i + 1;
                StringBuilder sb = new StringBuilder();
                for (; j < n && depth > 0; j++) {
                    char d = s.charAt(j);
                    if (d == '\\' && j + 1 < n) d = s.charAt(++j);
                    else if (d == '(') depth++;
                    else if (d == ')' && --depth == 0) break;
                    sb.append(d);
                }
                if (depth > 0 && strict) throw new AddressParser.AddressParseException("Missing )");
                if (comment == null) comment = sb.toString().trim();
                i = Math.min(j, n - 1);
                space = raw.length() > 0;
                continue;
            }
            if (space && raw.length() > 0) {
                raw.append(' ');
                phrase.append(' ');
                spaced = true;
            }
            space = false;
            if (c == '"') {
                int j = i + 1;
                StringBuilder sb = new StringBuilder();
                for (; j < n && s.charAt(j) != '"'; j++) {
                    char d = s.charAt(j);
                    if (d == '\\' && j + 1 < n) d = s.charAt(++j);
                    sb.append(d);
                }
                if (j >= n && strict) throw new AddressParser.AddressParseException("Missing \"");
                raw.append(s, i, Math.min(j + 1, n));
                phrase.append(sb);
                i = Math.min(j, n - 1);
            } else if (c == '<') {
                int j = s.indexOf('>', i + 1);
                if (angle != null && strict) throw new AddressParser.AddressParseException("Two addresses");
                if (j < 0 && strict) throw new AddressParser.AddressParseException("Missing >");
                if (j < 0) j = n;
                angle = s.substring(i + 1, j).trim();
                // an obsolete source route "@a,@b:" goes
                int colon = angle.indexOf(':');
                if (angle.startsWith("@") && colon > 0) angle = angle.substring(colon + 1);
                i = Math.min(j, n - 1);
            } else if ((c == '>' || c == ')') && strict) {
                throw new AddressParser.AddressParseException("Unexpected " + c);
            } else {
                int j = i;
                while (j < n && " \t\r\n,;:()<>\"".indexOf(s.charAt(j)) < 0) j++;
                if (j == i) j++;
                raw.append(s, i, j);
                phrase.append(s, i, j);
                i = j - 1;
            }
        }
        if (inGroup && strict) throw new AddressParser.AddressParseException("Missing ;");
        return out;
    }

    private static void add(List<MessagePart> out, StringBuilder raw, StringBuilder phrase, String angle,
                            String comment, boolean spaced, boolean strict) throws AddressParser.AddressParseException {
        String address, name;
        if (angle != null) {
            address = angle;
            name = phrase.toString().trim();
            if (name.isEmpty()) name = comment;
        } else {
            address = raw.toString().trim();
            name = comment;
            if (address.isEmpty()) return;
            if (strict && spaced)
                throw new AddressParser.AddressParseException("Illegal address: " + address);
            // "a b@c" in a lax list: words around the address are left out
            if (spaced) address = bestWord(address);
        }
        if (name != null) {
            try {
                name = MimeUtil.decodeText(name);
            } catch (UnsupportedEncodingException ignore) {
            }
            if (name.isEmpty()) name = null;
        }
        out.add(new MessagePart(address, name));
    }

    private static String bestWord(String s) {
        for (String w : s.split(" ")) if (w.indexOf('@') > 0) return w;
        return s;
    }
}
