/*
 * Runs HtmlParser on strings and on streams under Robolectric and checks the text it produces, the
 * spans over that text, and the source ranges it records. The parser helper installs an image
 * factory that logs each call's arguments and returns a 10 by 10 colored image span, so tests see
 * how img attributes arrive without loading any picture. The tests cover nested quotes with an
 * inline image, broken markup and entities, the span-free mode, a read failure in the middle of a
 * stream, and a tag handler that stops the parse by throwing.
 */
package app.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import com.selrevan.RichTextEditor.RichTextEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import text.QuoteSpan2;

/** HTML bodies into spans through HtmlParser, HtmlSpanParser and XmlReader. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HtmlParserTest {
    /**
     * Filled by the image factory, one "src|alt|align|border" entry per call; JUnit makes a new
     * instance for each test, so every test starts with an empty list.
     */
    private final List<String> imageCalls = new ArrayList<>();

    private HtmlParser parser(String html) {
        HtmlParser p = new HtmlParser(html);
        p.context = RuntimeEnvironment.getApplication();
        p.imageSpanFactory = (src, alt, align, border) -> {
            imageCalls.add(src + "|" + alt + "|" + align + "|" + border);
            ColorDrawable d = new ColorDrawable(0xFF00FF00);
            d.setBounds(0, 0, 10, 10);
            // Passing src lets the span report the image's source.
            return new ImageSpan(d, src);
        };
        return p;
    }

    /**
     * The text between a span's start and end.
     */
    static String covered(Spanned t, Object span) {
        return t.subSequence(t.getSpanStart(span), t.getSpanEnd(span)).toString();
    }

    @Test
    public void htmlMailWithQuoteAndInlineImage() {
        String img = "<img src=\"cid:logo@x\" alt=Logo align=middle border=1>";
        String html = "<html><head><title>Re: news</title><style>p {color:red}</style></head><body>"
                + "<p>Thanks, <b>Bob</b>!</p><blockquote>On Monday you wrote:<blockquote>See the <i>logo</i> " + img
                + "</blockquote></blockquote></body></html>";
        HtmlParser p = parser(html);
        SpannableStringBuilder t = p.parse();
        // The title and style give no text. The paragraph ends with an empty line. The img becomes
        // the single "." after "logo ".
        assertEquals("Thanks, Bob!\n\nOn Monday you wrote:\nSee the logo .\n", t.toString());

        RichTextEditor.BoldSpan[] bold = t.getSpans(0, t.length(), RichTextEditor.BoldSpan.class);
        assertEquals(1, bold.length);
        assertEquals("Bob", covered(t, bold[0]));
        QuoteSpan2[] quotes = t.getSpans(0, t.length(), QuoteSpan2.class);
        // The outer quote comes first and covers the inner one, and the two levels get different
        // colors.
        assertEquals(2, quotes.length);
        assertEquals("On Monday you wrote:\nSee the logo .\n", covered(t, quotes[0]));
        assertEquals("See the logo .\n", covered(t, quotes[1]));
        assertNotEquals(quotes[0].getColor(), quotes[1].getColor());
        // quote spans don't grow when text is typed at their start
        assertEquals(Spanned.SPAN_INCLUSIVE_EXCLUSIVE, t.getSpanFlags(quotes[0]));

        ImageSpan[] images = t.getSpans(0, t.length(), ImageSpan.class);
        assertEquals(1, images.length);
        assertEquals(".", covered(t, images[0]));
        // The factory receives the attributes as written, except that align=middle arrives as 1.
        assertEquals("[cid:logo@x|Logo|1|1]", imageCalls.toString());

        // the img element's source range, which lets the sender cut it out of the HTML
        HtmlParser.SpanRecord rec = p.spanMap.get(images[0]);
        // The image's record holds the whole img tag as its range in the source string.
        assertEquals(img, html.substring(rec.start, rec.end));
        HtmlParser.SpanRecord body = p.spanMap.findByTag("body");
        // The body range starts at its opening tag and ends where </html> begins, so it takes in
        // </body>.
        assertEquals(html.indexOf("<body>"), body.start);
        assertEquals(html.indexOf("</html>"), body.end);
    }

    @Test
    public void brokenMarkupGivesBalancedSpans() {
        // The input has close tags with nothing open, bold and italic closed out of order in mixed
        // case, unclosed paragraphs, known, numeric and unknown entities, a bare "<", a comment
        // and a script, and an unquoted link with an entity in it.
        HtmlParser p = parser("</b></blockquote><B>bold <i>both</b> plain</I><p>one<p>two &amp; &lt;x&gt; &copy; &#x263A;"
                + " &bogus; a < b<!-- <b>gone</b> --><script>if (a<b) x();</script> <a href=http://h/?a=1&amp;b=2>link");
        SpannableStringBuilder t = p.parse();
        // a paragraph gets an empty line before and after it
        assertEquals("bold both plain\n\none\n\n\ntwo & <x> \u00a9 \u263a &bogus; a < b link\n\n", t.toString());
        // The text shows the comment and script dropped, the known entities decoded, and &bogus;
        // kept as written.
        RichTextEditor.BoldSpan[] bold = t.getSpans(0, t.length(), RichTextEditor.BoldSpan.class);
        assertEquals(1, bold.length);
        // </b> inside the italic still ends the bold, and </I> in upper case ends the italic,
        // leaving "plain" unstyled.
        assertEquals("bold both", covered(t, bold[0]));
        RichTextEditor.ItalicSpan[] italic = t.getSpans(0, t.length(), RichTextEditor.ItalicSpan.class);
        assertEquals(1, italic.length);
        assertEquals("both", covered(t, italic[0]));
        // the unclosed link ends with the text
        URLSpan[] links = t.getSpans(0, t.length(), URLSpan.class);
        // The &amp; inside the unquoted attribute is decoded too.
        assertEquals("http://h/?a=1&b=2", links[0].getURL());
        assertEquals("link", covered(t, links[0]));
    }

    @Test
    public void skipSpansGivesPlainLines() {
        // In this mode each div and br gives a single line break and doubled spaces collapse. The
        // img yields neither text nor a factory call, and the blockquote is just a line.
        HtmlParser p = parser("<div>Line one</div><div>Line  two<br/>three</div><img src=x><blockquote>q</blockquote>");
        p.skipSpans = true;
        SpannableStringBuilder t = p.parse();
        assertEquals("Line one\nLine two\nthree\nq\n", t.toString());
        // No span of any type is left in the text.
        assertEquals(0, t.getSpans(0, t.length(), Object.class).length);
        assertTrue(imageCalls.isEmpty());
    }

    /** A stream that gives data and then fails. */
    private static InputStream failingAfter(String data) {
        // read always throws; SequenceInputStream moves on to it only after the byte array runs
        // out, so the parser sees the whole prefix and then an IOException.
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        return new SequenceInputStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), failing);
    }

    @Test
    public void readErrorEndsTheTextUnlessStopOnError() {
        // By default a read error acts as the end of input: open elements are closed at the end,
        // so the bold runs to the end and the paragraph still gets its line breaks. The umlaut
        // shows the stream is decoded as UTF-8.
        HtmlParser lenient = new HtmlParser.HtmlReader(failingAfter("<p>Hello <b>w\u00f6rld"));
        SpannableStringBuilder t = lenient.parse();
        assertEquals("Hello w\u00f6rld\n\n", t.toString());
        assertEquals("w\u00f6rld", covered(t, t.getSpans(0, t.length(), RichTextEditor.BoldSpan.class)[0]));

        HtmlParser strict = new HtmlParser.HtmlReader(failingAfter("<p>Hello"));
        // With stopOnError the IOException comes out as the cause of a RuntimeException.
        strict.stopOnError = true;
        try {
            strict.parse();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void listenerSeesTagsAndCanStopTheParse() {
        List<String> seen = new ArrayList<>();
        // An Error type local to this test, so the catch below can only match what the handler
        // throws.
        class Stop extends Error {
        }
        HtmlParser p = new HtmlParser.HtmlReader(new ByteArrayInputStream(
                "<HTML><Head><meta http-equiv=REFRESH content='0; url=x'><link rel=\"shortcut icon\" href=/i.ico></head><body>never"
                        .getBytes(StandardCharsets.UTF_8)));
        p.handler = (open, tag, attrs) -> {
            // Tags arrive in lower case whatever their case in the source, and meta and link are
            // reported as opened and then closed. For a tag with a rel attribute its href is
            // logged too.
            seen.add((open ? "" : "/") + tag + (attrs != null && attrs.getValue("rel") != null ? "=" + attrs.getValue("href") : ""));
            // Throwing at the end of head stops the parse and reaches the caller as it was thrown,
            // so body is never reported.
            if (!open && tag.equals("head")) throw new Stop();
        };
        try {
            p.parse();
            fail();
        } catch (Stop e) {
            assertEquals("[html, head, meta, /meta, link=/i.ico, /link, /head]", seen.toString());
        }
        assertFalse(seen.contains("body"));
    }
}
