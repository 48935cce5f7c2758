package text;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.selrevan.RichTextEditor.RichTextEditor;

import app.html.HtmlEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Writes a spanned text as HTML: quotes as blockquote, alignment and line colours as div, the
 * character styles, links and images as the tags that HtmlParser reads back, line breaks as br.
 * Characters outside printable ASCII are written as numeric references.
 */
public class HtmlToText {
    private final Spanned text;
    /** The normal text size in dp, for turning absolute sizes into font sizes; 0 writes none. */
    public float textSizeDp;
    /** Gives what is written for image spans. */
    public ImageTextHandler imageManager;

    public interface ImageTextHandler {
        /** The text that stands for the image in plain text (written as its alt text), or null. */
        String getImageText(ImageSpan span);

        /** The image's source URL, or null for the span's own source. */
        String getImageSource(ImageSpan span);

        /** The wrap mode, written as the border attribute (0 writes none). */
        int getWrapMode(ImageSpan span);

        /** The scale (0 full size, 1 large, 2 small), written as the align attribute. */
        int getScalePercent(ImageSpan span);
    }

    public HtmlToText(Spanned text) {
        this.text = text;
    }

    public String convert() {
        StringBuilder out = new StringBuilder();
        List<Object> open = new ArrayList<>();
        int len = text.length();
        int next;
        for (int i = 0; i < len; i = next) {
            next = text.nextSpanTransition(i, len, Object.class);
            List<Object> active = activeSpans(i, next);
            int common = 0;
            while (common < open.size() && common < active.size() && open.get(common) == active.get(common)) common++;
            for (int k = open.size(); --k >= common; ) writeTag(out, open.remove(k), false);
            for (int k = common; k < active.size(); k++) {
                Object span = active.get(k);
                writeTag(out, span, true);
                open.add(span);
            }
            ImageSpan[] images = text.getSpans(i, next, ImageSpan.class);
            if (images.length == 0) {
                HtmlEncoder.escape(out, text, i, next);
            } else if (text.getSpanStart(images[0]) == i) {
                // the image stands for the characters it covers
                writeImage(out, images[0]);
            }
        }
        for (int k = open.size(); --k >= 0; ) writeTag(out, open.get(k), false);
        return out.toString();
    }

    /** The spans that make tags around [start, end): block spans first, outer before inner. */
    private List<Object> activeSpans(int start, int end) {
        List<Object> list = new ArrayList<>();
        for (Object span : text.getSpans(start, end, Object.class)) {
            if (text.getSpanStart(span) <= start && text.getSpanEnd(span) >= end && text.getSpanStart(span) < text.getSpanEnd(span)
                    && tagRank(span) != 0) list.add(span);
        }
        Object[] sorted = list.toArray();
        Arrays.sort(sorted, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                int ra = tagRank(a), rb = tagRank(b);
                if (ra != rb) return ra - rb;
                int sa = text.getSpanStart(a), sb = text.getSpanStart(b);
                if (sa != sb) return sa - sb;
                return text.getSpanEnd(b) - text.getSpanEnd(a);
            }
        });
        return Arrays.asList(sorted);
    }

    /** 1 for block spans, 2 for character spans, 0 for spans that write no tag. */
    private int tagRank(Object span) {
        if (span instanceof QuoteSpan || span instanceof AlignmentSpan || span instanceof RichTextEditor.LineColorSpan) return 1;
        if (span instanceof StyleSpan || span instanceof UnderlineSpan || span instanceof TypefaceSpan
                || span instanceof ForegroundColorSpan || span instanceof SubscriptSpan || span instanceof SuperscriptSpan
                || span instanceof URLSpan) return 2;
        if ((span instanceof AbsoluteSizeSpan || span instanceof RelativeSizeSpan) && fontSize(span) != 0) return 2;
        return 0;
    }

    private void writeTag(StringBuilder out, Object span, boolean open) {
        String tag;
        String attrs = "";
        if (span instanceof QuoteSpan) {
            tag = "blockquote";
        } else if (span instanceof AlignmentSpan) {
            tag = "div";
            Layout.Alignment a = ((AlignmentSpan) span).getAlignment();
            attrs = a == Layout.Alignment.ALIGN_CENTER ? " align=\"center\"" : a == Layout.Alignment.ALIGN_OPPOSITE ? " align=\"right\"" : "";
        } else if (span instanceof RichTextEditor.LineColorSpan) {
            tag = "div";
            attrs = " class=\"" + escape(((RichTextEditor.LineColorSpan) span).label) + '"';
        } else if (span instanceof StyleSpan) {
            int style = ((StyleSpan) span).getStyle();
            String b = (style & Typeface.BOLD) != 0 ? "b" : null;
            String i = (style & Typeface.ITALIC) != 0 ? "i" : null;
            if (b != null && i != null) {
                out.append(open ? "<b><i>" : "</i></b>");
                return;
            }
            if (b == null && i == null) return;
            tag = b != null ? b : i;
        } else if (span instanceof UnderlineSpan) {
            tag = "u";
        } else if (span instanceof SubscriptSpan) {
            tag = "sub";
        } else if (span instanceof SuperscriptSpan) {
            tag = "sup";
        } else if (span instanceof URLSpan) {
            tag = "a";
            attrs = " href=\"" + escape(((URLSpan) span).getURL()) + '"';
        } else if (span instanceof TypefaceSpan) {
            String family = ((TypefaceSpan) span).getFamily();
            if ("monospace".equals(family)) {
                tag = "tt";
            } else {
                tag = "font";
                attrs = " face=\"" + escape(family) + '"';
            }
        } else if (span instanceof ForegroundColorSpan) {
            tag = "font";
            attrs = String.format(Locale.US, " color=\"#%06X\"", ((ForegroundColorSpan) span).getForegroundColor() & 0xFFFFFF);
        } else {
            tag = "font";
            attrs = " size=\"" + fontSize(span) + '"';
        }
        if (open) out.append('<').append(tag).append(attrs).append('>');
        else out.append("</").append(tag).append('>');
    }

    /** The HTML font size (1-5) nearest to a size span, or 0 when it can't be told or is the normal size. */
    private int fontSize(Object span) {
        float scale;
        if (span instanceof RelativeSizeSpan) {
            scale = ((RelativeSizeSpan) span).getSizeChange();
        } else {
            AbsoluteSizeSpan a = (AbsoluteSizeSpan) span;
            if (textSizeDp <= 0 || !a.getDip()) return 0;
            scale = a.getSize() / textSizeDp;
        }
        float[] scales = RichTextEditor.FONT_SCALES;
        int best = 0;
        for (int k = 1; k < scales.length; k++) {
            if (Math.abs(scales[k] - scale) < Math.abs(scales[best] - scale)) best = k;
        }
        return scales[best] == 1f ? 0 : best + 1;
    }

    private void writeImage(StringBuilder out, ImageSpan span) {
        String src = imageManager != null ? imageManager.getImageSource(span) : null;
        if (src == null) src = span.getSource();
        out.append("<img src=\"").append(escape(src == null ? "" : src)).append('"');
        if (imageManager != null) {
            String alt = imageManager.getImageText(span);
            if (alt != null) out.append(" alt=\"").append(escape(alt)).append('"');
            int scale = imageManager.getScalePercent(span);
            if (scale == 1) out.append(" align=\"middle\"");
            else if (scale == 2) out.append(" align=\"top\"");
            int wrap = imageManager.getWrapMode(span);
            if (wrap != 0) out.append(" border=\"").append(wrap).append('"');
        }
        out.append('>');
    }

    /** Escapes an attribute value. */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
