package app.html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A lenient HTML tokenizer that reports elements and text to a SAX content handler. Tag names and
 * attribute names are lower case, entities are decoded, comments and declarations are skipped,
 * and the text of script, style and title elements is not reported. Every start tag gets an end
 * tag: void elements (br, img, ...) are closed at once, an end tag closes the elements opened
 * after its own, stray end tags are dropped, and what is open at the end is closed there.
 * During each start and end event, getStartLocation and getEndLocation give the character
 * offsets of the tag in the source; an end that the markup does not spell out has an empty
 * location where it is implied.
 */
class XmlReader {
    private static final HashSet VOID_TAGS = new HashSet(Arrays.asList("area", "base", "basefont", "br", "col",
            "embed", "frame", "hr", "img", "input", "isindex", "keygen", "link", "meta", "param", "source", "track", "wbr"));
    /** Elements whose content is raw text, up to their end tag. */
    private static final HashSet RAW_TAGS = new HashSet(Arrays.asList("script", "style", "title", "xmp", "textarea"));
    /** Block starts that close an open paragraph. */
    private static final HashSet CLOSE_P_TAGS = new HashSet(Arrays.asList("p", "div", "blockquote", "h1", "h2", "h3", "h4",
            "h5", "h6", "ul", "ol", "dl", "table", "pre", "hr", "form", "address", "center"));
    private static final HashMap ENTITIES = new HashMap();

    private ContentHandler handler;
    private Reader reader;
    private final char[] buf = new char[8192];
    private int bufLen;
    private int bufPos;
    /** Source offset of buf[0]. */
    private int bufBase;
    private final ArrayList stack = new ArrayList();
    private final StringBuilder text = new StringBuilder();
    private int startLocation;
    private int endLocation;

    public void setContentHandler(ContentHandler handler) {
        this.handler = handler;
    }

    public int getStartLocation() {
        return startLocation;
    }

    public int getEndLocation() {
        return endLocation;
    }

    public void parse(InputSource input) throws IOException, SAXException {
        reader = input.getCharacterStream();
        if (reader == null) {
            Charset cs = StandardCharsets.UTF_8;
            if (input.getEncoding() != null) {
                try {
                    cs = Charset.forName(input.getEncoding());
                } catch (IllegalArgumentException e) {
                    // unknown encoding: read as UTF-8
                }
            }
            reader = new InputStreamReader(input.getByteStream(), cs);
        }
        bufLen = bufPos = bufBase = 0;
        stack.clear();
        text.setLength(0);
        handler.startDocument();
        int c;
        while ((c = peek(0)) != -1) {
            if (c == '<' && parseMarkup()) continue;
            bufPos++;
            if (c == '&') {
                appendEntity(text);
            } else if (c == '\r') {
                if (peek(0) == '\n') bufPos++;
                text.append('\n');
            } else if (c == '\t' || c == '\f') {
                text.append(' ');
            } else {
                text.append((char) c);
            }
        }
        flushText();
        int end = offset();
        closeTo(0, end, end);
        handler.endDocument();
    }

    private int offset() {
        return bufBase + bufPos;
    }

    /** The character k places ahead, or -1 at the end of the input. */
    private int peek(int k) throws IOException {
        while (bufPos + k >= bufLen) {
            if (bufPos > 0) {
                System.arraycopy(buf, bufPos, buf, 0, bufLen - bufPos);
                bufBase += bufPos;
                bufLen -= bufPos;
                bufPos = 0;
            }
            int n = reader.read(buf, bufLen, buf.length - bufLen);
            if (n <= 0) return -1;
            bufLen += n;
        }
        return buf[bufPos + k];
    }

    private boolean startsWith(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            int c = peek(i);
            if (c == -1 || Character.toLowerCase((char) c) != s.charAt(i)) return false;
        }
        return true;
    }

    /** Skips past the given text, or to the end of the input. */
    private void skipPast(String end) throws IOException {
        while (peek(0) != -1) {
            if (startsWith(end)) {
                bufPos += end.length();
                return;
            }
            bufPos++;
        }
    }

    private static boolean isNameStart(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f';
    }

    /** Reads markup at '<'; false when the '<' is plain text. */
    private boolean parseMarkup() throws IOException, SAXException {
        int c = peek(1);
        int start = offset();
        if (c == '!' || c == '?') {
            flushText();
            if (startsWith("<!--")) {
                bufPos += 4;
                skipPast("-->");
            } else if (startsWith("<![cdata[")) {
                bufPos += 9;
                while (peek(0) != -1 && !startsWith("]]>")) text.append((char) buf[bufPos++]);
                skipPast("]]>");
            } else {
                skipPast(">");
            }
            return true;
        }
        boolean end = c == '/';
        if (!isNameStart(end ? peek(2) : c)) return false;
        flushText();
        bufPos += end ? 2 : 1;
        String name = readName();
        AttributesImpl attrs = new AttributesImpl();
        boolean selfClosing = readAttributes(attrs);
        int tagEnd = offset();
        if (end) {
            endTag(name, start, tagEnd);
        } else {
            startTag(name, attrs, start, tagEnd);
            if (VOID_TAGS.contains(name) || selfClosing) {
                stack.remove(stack.size() - 1);
                fireEnd(name, tagEnd, tagEnd);
            } else if (RAW_TAGS.contains(name)) {
                skipRawText(name);
            }
        }
        return true;
    }

    private String readName() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = peek(0)) != -1 && !isSpace(c) && c != '>' && c != '/' && c != '=') {
            sb.append(Character.toLowerCase((char) c));
            bufPos++;
        }
        return sb.toString();
    }

    /** Reads the attributes up to and past '>'; true when the tag ends with "/>". */
    private boolean readAttributes(AttributesImpl attrs) throws IOException {
        boolean selfClosing = false;
        while (true) {
            int c = peek(0);
            if (c == -1) return selfClosing;
            if (c == '>') {
                bufPos++;
                return selfClosing;
            }
            if (isSpace(c) || c == '/' || c == '=' || c == '"' || c == '\'') {
                selfClosing = c == '/';
                bufPos++;
                continue;
            }
            selfClosing = false;
            String name = readName();
            while (isSpace(peek(0))) bufPos++;
            String value = "";
            if (peek(0) == '=') {
                bufPos++;
                while (isSpace(peek(0))) bufPos++;
                value = readValue();
            }
            if (attrs.getIndex(name) < 0) attrs.addAttribute("", name, name, "CDATA", value);
        }
    }

    private String readValue() throws IOException {
        StringBuilder sb = new StringBuilder();
        int quote = peek(0);
        if (quote == '"' || quote == '\'') {
            bufPos++;
        } else {
            quote = -1;
        }
        int c;
        while ((c = peek(0)) != -1) {
            if (quote == -1 ? (isSpace(c) || c == '>') : c == quote) break;
            bufPos++;
            if (c == '&') appendEntity(sb);
            else sb.append((char) c);
        }
        if (quote != -1 && c == quote) bufPos++;
        return sb.toString();
    }

    /** Skips the content of a raw text element; its end tag is then read as markup. */
    private void skipRawText(String name) throws IOException {
        String end = "</" + name;
        while (peek(0) != -1) {
            if (startsWith(end)) {
                int c = peek(end.length());
                if (c == -1 || c == '>' || c == '/' || isSpace(c)) return;
            }
            bufPos++;
        }
    }

    /** Decodes the entity after '&' (already read) into sb; a '&' that starts none stays as it is. */
    private void appendEntity(StringBuilder sb) throws IOException {
        int i = 0;
        int c;
        StringBuilder name = new StringBuilder();
        while (i < 32 && (c = peek(i)) != -1 && (Character.isLetterOrDigit((char) c) || (i == 0 && c == '#'))) {
            name.append((char) c);
            i++;
        }
        if (name.length() == 0) {
            sb.append('&');
            return;
        }
        String s = name.toString();
        int code = -1;
        if (s.charAt(0) == '#') {
            try {
                if (s.length() > 1 && (s.charAt(1) == 'x' || s.charAt(1) == 'X'))
                    code = Integer.parseInt(s.substring(2), 16);
                else
                    code = Integer.parseInt(s.substring(1));
            } catch (NumberFormatException e) {
                code = -1;
            }
            if (code == 0 || code > Character.MAX_CODE_POINT) code = 0xFFFD;
        } else {
            Integer v = (Integer) ENTITIES.get(s);
            if (v == null) v = (Integer) ENTITIES.get(s.toLowerCase(Locale.US));
            if (v != null) code = v;
        }
        if (code < 0) {
            sb.append('&');
            return;
        }
        bufPos += i;
        if (peek(0) == ';') bufPos++;
        sb.appendCodePoint(code);
    }

    private void flushText() throws SAXException {
        if (text.length() == 0) return;
        char[] chars = new char[text.length()];
        text.getChars(0, chars.length, chars, 0);
        text.setLength(0);
        handler.characters(chars, 0, chars.length);
    }

    private void startTag(String name, AttributesImpl attrs, int start, int end) throws SAXException {
        // An element of these kinds ends the open one of its kind; a block ends an open paragraph.
        if (name.equals("li") || name.equals("option") || name.equals("tr")) {
            closeOpen(name, start);
        } else if (name.equals("dt") || name.equals("dd")) {
            closeOpen("dt", start);
            closeOpen("dd", start);
        } else if (name.equals("td") || name.equals("th")) {
            closeOpen("td", start);
            closeOpen("th", start);
        }
        if (CLOSE_P_TAGS.contains(name)) closeOpen("p", start);
        stack.add(name);
        startLocation = start;
        endLocation = end;
        handler.startElement("", name, name, attrs);
    }

    /** Closes the innermost open element of that name, if it is open inside the current table or list. */
    private void closeOpen(String name, int at) throws SAXException {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Object open = stack.get(i);
            if (open.equals(name)) {
                closeTo(i, at, at);
                return;
            }
            if (open.equals("table") || open.equals("ul") || open.equals("ol") || open.equals("select")
                    || open.equals("blockquote") || open.equals("div") || open.equals("dl")) return;
        }
    }

    private void endTag(String name, int start, int end) throws SAXException {
        if (name.equals("br")) {
            // "</br>" is read as a line break
            startTag(name, new AttributesImpl(), start, end);
            stack.remove(stack.size() - 1);
            fireEnd(name, end, end);
            return;
        }
        int i = stack.lastIndexOf(name);
        if (i < 0) return;
        closeTo(i + 1, start, start);
        stack.remove(i);
        fireEnd(name, start, end);
    }

    /** Closes the open elements from the top of the stack down to index depth, at an implied location. */
    private void closeTo(int depth, int start, int end) throws SAXException {
        while (stack.size() > depth) {
            String name = (String) stack.remove(stack.size() - 1);
            fireEnd(name, start, end);
        }
    }

    private void fireEnd(String name, int start, int end) throws SAXException {
        startLocation = start;
        endLocation = end;
        handler.endElement("", name, name);
    }

    static {
        String[] names = {"amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "trade", "hellip", "mdash", "ndash",
                "lsquo", "rsquo", "sbquo", "ldquo", "rdquo", "bdquo", "bull", "middot", "euro", "pound", "yen", "cent",
                "sect", "para", "deg", "plusmn", "times", "divide", "laquo", "raquo", "iexcl", "iquest", "shy", "zwnj",
                "zwj", "thinsp", "ensp", "emsp", "dagger", "Dagger", "permil", "auml", "ouml", "uuml", "Auml", "Ouml",
                "Uuml", "szlig", "eacute", "egrave", "ecirc", "aacute", "agrave", "acirc", "ccedil", "ntilde", "oacute",
                "iacute", "uacute", "Eacute", "aring", "Aring", "oslash", "Oslash", "aelig", "AElig", "micro", "frac12",
                "frac14", "frac34", "larr", "rarr", "uarr", "darr"};
        int[] codes = {'&', '<', '>', '"', '\'', 0xA0, 0xA9, 0xAE, 0x2122, 0x2026, 0x2014, 0x2013,
                0x2018, 0x2019, 0x201A, 0x201C, 0x201D, 0x201E, 0x2022, 0xB7, 0x20AC, 0xA3, 0xA5, 0xA2,
                0xA7, 0xB6, 0xB0, 0xB1, 0xD7, 0xF7, 0xAB, 0xBB, 0xA1, 0xBF, 0xAD, 0x200C,
                0x200D, 0x2009, 0x2002, 0x2003, 0x2020, 0x2021, 0x2030, 0xE4, 0xF6, 0xFC, 0xC4, 0xD6,
                0xDC, 0xDF, 0xE9, 0xE8, 0xEA, 0xE1, 0xE0, 0xE2, 0xE7, 0xF1, 0xF3,
                0xED, 0xFA, 0xC9, 0xE5, 0xC5, 0xF8, 0xD8, 0xE6, 0xC6, 0xB5, 0xBD,
                0xBC, 0xBE, 0x2190, 0x2192, 0x2191, 0x2193};
        for (int i = 0; i < names.length; i++) ENTITIES.put(names[i], codes[i]);
    }
}
