package app.html;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

/**
 * Turns HTML into a spannable text: the settings of one parse, run by HtmlSpanParser. Without a
 * context the text gets no quote or image spans (only the images' tags are recorded).
 */
public class HtmlParser {
    private final String html;
    private SpannableStringBuilder text;
    /** Needed for quote bars and image placeholders. */
    public Context context;
    /** The normal text size in dp; font sizes are scaled from it. */
    public float textSizeDp = 16;
    /** Makes the spans of img tags; without one a placeholder image is shown. */
    public ImageSpanFactory imageSpanFactory;
    /** Text only: no spans are made. */
    public boolean skipSpans;
    /** Told of every start and end tag. */
    public TagListener handler;
    /** A read error of the source is thrown instead of ending the text where it happened. */
    public boolean stopOnError;
    /** The source locations of the elements that got spans, and of html, head, body and img; null records none. */
    public SpanMap spanMap = new SpanMap();

    public HtmlParser(String html) {
        this.html = html;
    }

    InputSource getInputSource() {
        return new InputSource(new StringReader(html));
    }

    /** Parses the HTML; the result is also kept for getText. */
    public SpannableStringBuilder parse() {
        if (spanMap != null) spanMap.clear();
        text = new HtmlSpanParser(this).parseHtml();
        return text;
    }

    /** The text of the last parse, or null. */
    public SpannableStringBuilder getText() {
        return text;
    }

    /** Reads HTML from a stream, as UTF-8. */
    public static class HtmlReader extends HtmlParser {
        private final InputStream in;

        public HtmlReader(InputStream in) {
            super(null);
            this.in = in;
        }

        @Override
        InputSource getInputSource() {
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            if (!stopOnError) {
                // a failed read ends the input, so the text read so far is kept
                reader = new FilterReader(reader) {
                    @Override
                    public int read(char[] cbuf, int off, int len) {
                        try {
                            return super.read(cbuf, off, len);
                        } catch (IOException e) {
                            return -1;
                        }
                    }
                };
            }
            return new InputSource(reader);
        }
    }

    /** Where an element stands in the source: from the start of its start tag to the end of its end tag. */
    public static class SpanRecord {
        public final String name;
        public int start;
        public int end;

        /**
         * @param tagStart start of the start tag
         * @param tagEnd end of the start tag
         * @param closeStart start of the end tag
         * @param closeEnd end of the end tag (the start tag's end for an element without one)
         */
        public SpanRecord(String name, Object span, int tagStart, int tagEnd, int closeStart, int closeEnd) {
            this.name = name;
            this.start = tagStart;
            this.end = closeEnd;
        }
    }

    /** Records by their span (or by a distinct string for an element without a span). */
    public static class SpanMap extends HashMap<Object, SpanRecord> {
        /** The first record of an element of that name, or null. */
        public SpanRecord findByTag(String name) {
            SpanRecord first = null;
            for (SpanRecord r : values()) {
                if (r.name.equals(name) && (first == null || r.start < first.start)) first = r;
            }
            return first;
        }
    }

    public interface TagListener {
        /** attrs is null for an end tag. */
        void onTag(boolean open, String tag, Attributes attrs);
    }

    public interface ImageSpanFactory {
        /**
         * @param verticalAlign 0 bottom, 1 middle, 2 top (from the align attribute)
         * @param border the border attribute, 0 when there is none
         */
        ImageSpan createImageSpan(String src, String alt, int verticalAlign, int border);
    }
}
