package mail.imap;

import mail.FlagChange;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Locale;

/**
 * One response of an IMAP server (RFC 3501): a command's tagged result, an untagged response
 * ("* ...") or a continuation request ("+ ..."), together with the literals it carries. It is
 * read from left to right: the constructor reads the tag, the message number and the keyword,
 * and the read methods go on from there.
 */
public class ImapResponse {
    /** Receives the responses of a command, or the untagged ones a folder is sent. */
    public interface ResponseHandler {
        void handleResponse(ImapResponse response);
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /** The response as read: its lines, each literal's "{n}" CRLF and bytes inline, no final CRLF. */
    final byte[] data;
    int pos;
    /** "*" untagged, "+" continuation, else the tag of the command it ends */
    final String tag;
    /** OK, NO, BAD, BYE, PREAUTH, or the kind of data: EXISTS, FETCH, LIST, ... in upper case */
    final String keyword;
    /** The message number of "* n EXISTS", "* n EXPUNGE" or "* n FETCH"; 0 when there is none. */
    public int number;
    private final int textStart;

    ImapResponse(byte[] data) {
        this.data = data;
        tag = readWord();
        if ("+".equals(tag)) {
            keyword = "";
        } else {
            skipSpaces();
            if ("*".equals(tag) && pos < data.length && Character.isDigit(data[pos])) number = (int) readNumber();
            skipSpaces();
            keyword = readWord().toUpperCase(Locale.US);
        }
        if (pos < data.length && data[pos] == ' ') pos++;
        textStart = pos;
    }

    /** A response made here rather than read, e.g. the BYE that stands for a lost connection. */
    ImapResponse(String tag, String keyword, String text) {
        this((tag + " " + keyword + " " + (text == null ? "" : text)).getBytes(UTF8));
    }

    /** The same response, read again from where r's keyword ended. */
    protected ImapResponse(ImapResponse r) {
        data = r.data;
        tag = r.tag;
        keyword = r.keyword;
        number = r.number;
        textStart = pos = r.textStart;
    }

    public boolean isOK() {
        return "OK".equals(keyword);
    }

    public boolean isNO() {
        return "NO".equals(keyword);
    }

    public boolean isBAD() {
        return "BAD".equals(keyword);
    }

    public boolean isBYE() {
        return "BYE".equals(keyword);
    }

    public boolean isUntagged() {
        return "*".equals(tag);
    }

    public boolean isContinuation() {
        return "+".equals(tag);
    }

    public boolean isKeyword(String name) {
        return keyword.equalsIgnoreCase(name);
    }

    /** What follows the keyword: a status response's text with its [code], or the data. */
    public String getText() {
        return decode(data, textStart, data.length - textStart).trim();
    }

    public void skipSpaces() {
        while (pos < data.length && data[pos] == ' ') pos++;
    }

    /** The next character, or 0 at the end. */
    public char peekChar() {
        return pos < data.length ? (char) (data[pos] & 0xff) : 0;
    }

    /** The next atom after spaces; a '[' in front of it (a response code) is stepped over. */
    public String readAtom() {
        skipSpaces();
        if (peekChar() == '[') pos++;
        int start = pos;
        while (pos < data.length && " ()[]{\"".indexOf(data[pos]) < 0 && data[pos] >= ' ') pos++;
        return new String(data, start, pos - start, LATIN1);
    }

    /** The number after spaces, or -1 when none is there. */
    public long readNumber() {
        skipSpaces();
        int start = pos;
        long n = 0;
        while (pos < data.length && data[pos] >= '0' && data[pos] <= '9') n = n * 10 + (data[pos++] - '0');
        return pos == start ? -1 : n;
    }

    /** The text after spaces up to the delimiter, which is left to be read next. */
    public String readUntil(char delimiter) {
        skipSpaces();
        int start = pos;
        while (pos < data.length && data[pos] != delimiter) pos++;
        return new String(data, start, pos - start, LATIN1);
    }

    // the tag or keyword: up to the next space
    private String readWord() {
        int start = pos;
        while (pos < data.length && data[pos] != ' ') pos++;
        return new String(data, start, pos - start, LATIN1);
    }

    /** An nstring or astring: NIL (null), an atom, a quoted string or a literal. */
    String readString() {
        skipSpaces();
        char c = peekChar();
        if (c == '"') {
            byte[] b = new byte[data.length];
            int n = 0;
            for (pos++; pos < data.length && data[pos] != '"'; pos++) {
                if (data[pos] == '\\' && pos + 1 < data.length) pos++;
                b[n++] = data[pos];
            }
            pos++;
            return decode(b, 0, n);
        }
        if (c == '{') {
            int[] range = readLiteral();
            return decode(data, range[0], range[1]);
        }
        int start = pos;
        while (pos < data.length && data[pos] != ' ' && data[pos] != '(' && data[pos] != ')') pos++;
        String atom = new String(data, start, pos - start, LATIN1);
        return atom.equalsIgnoreCase("NIL") ? null : atom;
    }

    /** At "{n}": steps over the literal and gives {start, length} of its bytes in data. */
    int[] readLiteral() {
        int close = pos;
        while (close < data.length && data[close] != '}') close++;
        String size = new String(data, pos + 1, close - pos - 1, LATIN1);
        if (size.endsWith("+")) size = size.substring(0, size.length() - 1);
        int n = Integer.parseInt(size);
        int start = Math.min(close + 3, data.length); // after "}" CR LF
        pos = Math.min(start + n, data.length);
        return new int[]{start, pos - start};
    }

    /** Steps over one value: a parenthesized list, a string, a literal or an atom. */
    void skipValue() {
        skipSpaces();
        char c = peekChar();
        if (c == '(') {
            pos++;
            while (skipSpacesAndPeek() != ')' && pos < data.length) skipValue();
            pos++;
        } else if (c == '"' || c == '{') {
            readString();
        } else {
            while (pos < data.length && " ()".indexOf(data[pos]) < 0) {
                if (data[pos] == '[') while (pos < data.length && data[pos] != ']') pos++;
                pos++;
            }
        }
    }

    char skipSpacesAndPeek() {
        skipSpaces();
        return peekChar();
    }

    /** A parenthesized flag list such as "(\Seen $Forwarded \*)"; "\*" (new keywords allowed) is FlagType.USER. */
    FlagChange readFlags() {
        FlagChange flags = new FlagChange();
        if (skipSpacesAndPeek() != '(') return flags;
        pos++;
        while (skipSpacesAndPeek() != ')' && pos < data.length) {
            String f = readString();
            if (f == null || f.isEmpty()) {
                pos++;
                continue;
            }
            if (!f.startsWith("\\")) {
                flags.addCustom(f);
                continue;
            }
            String name = f.substring(1).toUpperCase(Locale.US);
            if (name.equals("*")) flags.add(FlagChange.FlagType.USER);
            else if (!name.equals("USER"))
                for (FlagChange.FlagType t : FlagChange.FlagType.values())
                    if (t.name().equals(name)) flags.add(t);
        }
        pos++;
        return flags;
    }

    /** UTF-8 where the bytes are valid UTF-8, else ISO-8859-1. */
    static String decode(byte[] b, int off, int len) {
        try {
            return UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b, off, len)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, off, len, LATIN1);
        }
    }

    @Override
    public String toString() {
        return decode(data, 0, data.length);
    }
}
