package app.html;

import android.text.Spanned;

import text.HtmlToText;

/**
 * Text as HTML: markup characters escaped, line breaks as br, characters outside printable ASCII
 * as numeric references; the spans of a spanned text (links, quotes, styles) become tags.
 */
public class HtmlEncoder {
    private final CharSequence text;

    public HtmlEncoder(CharSequence text) {
        this.text = text;
    }

    public String toHtml() {
        if (text instanceof Spanned) return new HtmlToText((Spanned) text).convert();
        return escape(text.toString());
    }

    public static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        escape(sb, s, 0, s.length());
        return sb.toString();
    }

    public static void escape(StringBuilder out, CharSequence s, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c == '"') {
                out.append("&quot;");
            } else if (c == '\n') {
                out.append("<br>");
            } else if (c == '\r') {
                // CR LF is one line break
                if (i + 1 >= end || s.charAt(i + 1) != '\n') out.append("<br>");
            } else if (c == ' ') {
                // a run of spaces keeps its width
                out.append(i > 0 && s.charAt(i - 1) == ' ' ? "&nbsp;" : " ");
            } else if (Character.isHighSurrogate(c) && i + 1 < end && Character.isLowSurrogate(s.charAt(i + 1))) {
                out.append("&#").append(Character.toCodePoint(c, s.charAt(++i))).append(';');
            } else if (c > '~' || c < ' ') {
                out.append("&#").append((int) c).append(';');
            } else {
                out.append(c);
            }
        }
    }
}
