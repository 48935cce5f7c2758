/*
 * Converts Android Spanned text into HTML with HtmlToText and HtmlEncoder, then reads it back with
 * HtmlParser. It runs under Robolectric so the real span classes and a Context are available.
 * Images answers the converter's image questions and also creates the parser's image spans,
 * recording each one so the round trip can be checked. The main test builds editor text with size,
 * bold, image, quote and link spans, checks the exact HTML, then parses it and checks the text and
 * each span's range.
 */
package text;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.URLSpan;

import app.html.HtmlEncoder;
import app.html.HtmlParser;

import com.selrevan.RichTextEditor.RichTextEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Spanned text into HTML (HtmlToText, HtmlEncoder), read back by HtmlParser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HtmlToTextTest {
    /**
     * Exclusive at both ends, so a span does not grow when text is inserted at its edges.
     */
    private static final int FLAGS = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

    static class Images implements HtmlToText.ImageTextHandler, HtmlParser.ImageSpanFactory {
        /**
         * One entry per span the parser creates, written as src|alt|verticalAlign|border.
         */
        final List<String> created = new ArrayList<>();

        @Override public String getImageText(ImageSpan span) {return "[pic]";}
        @Override public String getImageSource(ImageSpan span) {return span.getSource();}
        @Override public int getWrapMode(ImageSpan span) {return 1;}
        @Override public int getScalePercent(ImageSpan span) {return 2;}

        @Override public ImageSpan createImageSpan(String src, String alt, int verticalAlign, int border) {
            created.add(src + "|" + alt + "|" + verticalAlign + "|" + border);
            ColorDrawable d = new ColorDrawable();
            d.setBounds(0, 0, 4, 4);
            return new ImageSpan(d, src);
        }
    }

    @Test
    public void editorTextRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        // The text is "Hi Bob", an image placeholder at index 7, then "quoted <line>" at 9 to 21,
        // a newline at 22, and "link" at 23 to 26, 27 characters in all. The span ranges below
        // follow these positions.
        SpannableStringBuilder sb = new SpannableStringBuilder("Hi Bob \ufffc\nquoted <line>\nlink");
        // With textSizeDp set to 16, the converter turns this size into font size 5. The parser
        // later reads size 5 back as 24.
        sb.setSpan(new AbsoluteSizeSpan((int) (16 * RichTextEditor.FONT_SCALES[4]), true), 0, 2, FLAGS);
        sb.setSpan(new RichTextEditor.BoldSpan(), 3, 6, FLAGS);
        ColorDrawable d = new ColorDrawable();
        d.setBounds(0, 0, 4, 4);
        sb.setSpan(new ImageSpan(d, "cid:1"), 7, 8, FLAGS);
        // 9 to 23 takes in the newline after the quoted line, so the blockquote ends with a <br>.
        sb.setSpan(new QuoteSpan2(context, 0), 9, 23, FLAGS);
        sb.setSpan(new URLSpan("http://a.b/?x=1&y=2"), 23, 27, FLAGS);
        Images images = new Images();
        HtmlToText toText = new HtmlToText(sb);
        toText.textSizeDp = 16;
        toText.imageManager = images;
        String html = toText.convert();
        // "<" and ">" in the text and "&" in the href are escaped, and each newline becomes <br>.
        assertEquals("<font size=\"5\">Hi</font> <b>Bob</b> <img src=\"cid:1\" alt=\"[pic]\" align=\"top\" border=\"1\"><br>"
                + "<blockquote>quoted &lt;line&gt;<br></blockquote><a href=\"http://a.b/?x=1&amp;y=2\">link</a>", html);

        HtmlParser parser = new HtmlParser(html);
        parser.context = context;
        parser.imageSpanFactory = images;
        SpannableStringBuilder back = parser.parse();
        // The parser puts "." in the text where the image placeholder was.
        assertEquals("Hi Bob .\nquoted <line>\nlink", back.toString());
        assertEquals("[cid:1|[pic]|2|1]", images.created.toString());
        // Bold ends at 6, just after "Bob", as it did in the source.
        assertEquals(6, back.getSpanEnd(back.getSpans(0, back.length(), RichTextEditor.BoldSpan.class)[0]));
        QuoteSpan2 quote = back.getSpans(0, back.length(), QuoteSpan2.class)[0];
        assertEquals("quoted <line>\n", back.subSequence(back.getSpanStart(quote), back.getSpanEnd(quote)).toString());
        AbsoluteSizeSpan size = back.getSpans(0, back.length(), AbsoluteSizeSpan.class)[0];
        assertEquals(24, size.getSize());
        assertEquals("http://a.b/?x=1&y=2", back.getSpans(0, back.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void crossingSpansAreNestedAndQuoteLevelsFollowTheText() {
        SpannableStringBuilder sb = new SpannableStringBuilder("abcdefgh\nx\ny\nz");
        sb.setSpan(new RichTextEditor.BoldSpan(), 0, 5, FLAGS);
        sb.setSpan(new RichTextEditor.ItalicSpan(), 3, 8, FLAGS);
        sb.setSpan(new QuoteSpan(), 9, 14, FLAGS);
        sb.setSpan(new QuoteSpan(), 11, 13, FLAGS);
        // HTML tags cannot overlap, so the italic span that crosses the bold one is split: "de"
        // inside <b>, then "fgh" in a new <i>. Quote 9 to 14 spans "x\ny\nz" and quote 11 to 13
        // spans "y\n", which gives nested blockquotes.
        assertEquals("<b>abc<i>de</i></b><i>fgh</i><br><blockquote>x<br><blockquote>y<br></blockquote>z</blockquote>",
                new HtmlToText(sb).convert());
    }

    @Test
    public void encoderEscapesMarkupAndNonAscii() {
        // LF and CRLF each become one <br>. In a run of two spaces the second becomes &nbsp;.
        // Non-ASCII is written as a decimal reference per code point, so the emoji's surrogate
        // pair is one reference, &#128512;.
        assertEquals("a&lt;b &amp; &quot;c&quot;<br> &nbsp;d &#233;&#128512;<br>e",
                HtmlEncoder.escape("a<b & \"c\"\n  d \u00e9\ud83d\ude00\r\ne"));
        // the quote button's marker survives as a reference that can be replaced
        SpannableStringBuilder sb = new SpannableStringBuilder("see http://x.y\n\uff00");
        sb.setSpan(new URLSpan("http://x.y"), 4, 14, FLAGS);
        assertEquals("see <a href=\"http://x.y\">http://x.y</a><br>&#65280;", new HtmlEncoder(sb).toHtml());
    }
}
