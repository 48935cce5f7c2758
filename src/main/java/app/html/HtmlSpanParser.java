package app.html;

import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import androidx.core.content.ContextCompat;

import com.selrevan.RichTextEditor.RichTextEditor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import text.QuoteSpan2;

/**
 * SAX content handler that turns HTML markup into a spannable text.
 */
class HtmlSpanParser
implements ContentHandler {
    private static final float[] HEADING_SCALES = new float[]{1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1.0f};
    private static final HashMap TAG_HANDLERS = new HashMap();
    private final HtmlParser config;
    private int quoteDepth;
    private HashMap colorMap;
    private final XmlReader xmlReader = new XmlReader();
    private final SpannableStringBuilder text = new SpannableStringBuilder();

    static HtmlParser getConfig(HtmlSpanParser htmlSpanParser) {
        return htmlSpanParser.config;
    }

    static int getQuoteDepth(HtmlSpanParser htmlSpanParser) {
        return htmlSpanParser.quoteDepth;
    }

    static SpannableStringBuilder getText(HtmlSpanParser htmlSpanParser) {
        return htmlSpanParser.text;
    }

    static float[] getHeadingScales() {
        return HEADING_SCALES;
    }

    static void setQuoteDepth(HtmlSpanParser htmlSpanParser, int n) {
        htmlSpanParser.quoteDepth = n;
    }

    static int lookupColor(HtmlSpanParser htmlSpanParser, String string) {
        return htmlSpanParser.parseColor(string);
    }

    HtmlSpanParser(HtmlParser htmlParser) {
        this.config = htmlParser;
        this.xmlReader.setContentHandler(this);
    }

    SpannableStringBuilder parseHtml() {
        try {
            InputSource inputSource = this.config.getInputSource();
            this.xmlReader.parse(inputSource);
        }
        catch (IOException | SAXException e) {
            throw new RuntimeException(e);
        }
        // Re-attach the quote spans in reverse order with inclusive-exclusive flags.
        Object[] objectArray = this.text.getSpans(0, this.text.length(), QuoteSpan2.class);
        int n = objectArray.length;
        while (--n >= 0) {
            Object object = objectArray[n];
            int n2 = this.text.getSpanStart(object);
            int n3 = this.text.getSpanEnd(object);
            this.text.removeSpan(object);
            this.text.setSpan(object, n2, n3, 17);
        }
        // Empty html/head/body records are moved to where the enclosing or preceding record ends.
        if (this.config.spanMap != null) {
            HtmlParser.SpanRecord spanRecord = this.config.spanMap.findByTag("html");
            if (spanRecord != null) {
                if (spanRecord.start > 0 && spanRecord.start == spanRecord.end) {
                    spanRecord.end = 0;
                    spanRecord.start = 0;
                }
                HtmlParser.SpanRecord spanRecord2 = this.config.spanMap.findByTag("head");
                if (spanRecord2 != null && spanRecord2.start > 0 && spanRecord2.start == spanRecord2.end) {
                    spanRecord2.start = spanRecord2.end = spanRecord.end;
                }
                HtmlParser.SpanRecord spanRecord3 = this.config.spanMap.findByTag("body");
                if (spanRecord3 != null && spanRecord3.start > 0 && spanRecord3.start == spanRecord3.end) {
                    int n4 = spanRecord2 != null ? spanRecord2.end : spanRecord.end;
                    spanRecord3.end = n4;
                    spanRecord3.start = n4;
                }
            }
        }
        return this.text;
    }

    private int parseColor(String string) {
        try {
            return HtmlSpanParser.parseNumber(string);
        }
        catch (NumberFormatException e) {
            if (this.colorMap == null) {
                this.initColorMap();
            }
            Integer integer = (Integer)this.colorMap.get(string.toLowerCase(Locale.US));
            if (integer != null) {
                return integer;
            }
            return -1;
        }
    }

    private void initColorMap() {
        this.colorMap = new HashMap();
        this.colorMap.put("aqua", 65535);
        this.colorMap.put("black", 0);
        this.colorMap.put("blue", 255);
        this.colorMap.put("fuchsia", 16711935);
        this.colorMap.put("green", 32768);
        this.colorMap.put("grey", 8421504);
        this.colorMap.put("lime", 65280);
        this.colorMap.put("maroon", 8388608);
        this.colorMap.put("navy", 128);
        this.colorMap.put("olive", 8421376);
        this.colorMap.put("purple", 8388736);
        this.colorMap.put("red", 16711680);
        this.colorMap.put("silver", 12632256);
        this.colorMap.put("teal", 32896);
        this.colorMap.put("white", 16777215);
        this.colorMap.put("yellow", 16776960);
    }

    /**
     * Parses a signed number given in decimal, octal ("0..."), or hexadecimal ("0x..." or "#...") form.
     */
    private static int parseNumber(String string) {
        int n;
        int n2;
        int n3 = 0;
        if ('-' == string.charAt(0)) {
            n = -1;
            n3 = 1;
        } else {
            n = 1;
        }
        if (string.charAt(n3) == '0') {
            if (n3 == string.length() - 1) {
                return 0;
            }
            int n4 = n3 + 1;
            char c = string.charAt(n4);
            if (c == 'x' || c == 'X') {
                n3 += 2;
                n2 = 16;
            } else {
                n2 = 8;
                n3 = n4;
            }
        } else if (string.charAt(n3) == '#') {
            ++n3;
            n2 = 16;
        } else {
            n2 = 10;
        }
        return Integer.parseInt(string.substring(n3), n2) * n;
    }

    private Object findLastSpan(Class class_) {
        Object[] objectArray = this.text.getSpans(0, this.text.length(), class_);
        if (objectArray.length == 0) {
            return null;
        }
        return objectArray[objectArray.length - 1];
    }

    @Override
    public void characters(char[] cArray, int n, int n2) {
        for (int i = 0; i < n2; ++i) {
            char c = cArray[i + n];
            if (c == ' ' || c == '\n') {
                int n3 = this.text.length();
                if (n3 == 0) continue;
                c = this.text.charAt(n3 - 1);
                if (c == ' ' || c == '\n') continue;
                this.text.append(' ');
                continue;
            }
            this.text.append(c);
        }
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void endElement(String string, String string2, String string3) {
        this.handleEndTag(string2);
    }

    @Override
    public void endPrefixMapping(String string) {
    }

    @Override
    public void ignorableWhitespace(char[] cArray, int n, int n2) {
    }

    @Override
    public void processingInstruction(String string, String string2) {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String string) {
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String string, String string2, String string3, Attributes attributes) {
        this.handleStartTag(string2, attributes);
    }

    @Override
    public void startPrefixMapping(String string, String string2) {
    }

    private void handleStartTag(String string, Attributes attributes) {
        String tag = string.toLowerCase(Locale.US);
        TagHandler tagHandler = (TagHandler)TAG_HANDLERS.get(tag);
        if (tagHandler != null) {
            Object object2;
            tagHandler.onOpenStart(this);
            if (!this.config.skipSpans && (object2 = tagHandler.createSpan(this, tag, attributes)) != null) {
                // Zero-length marker span, replaced by the real span when the tag closes.
                int n = this.text.length();
                this.text.setSpan(object2, n, n, 17);
                if (object2 instanceof TagHandler.TagRecord && this.config.spanMap != null) {
                    TagHandler.TagRecord tagRecord = (TagHandler.TagRecord)object2;
                    tagRecord.start = this.xmlReader.getStartLocation();
                    tagRecord.end = this.xmlReader.getEndLocation();
                    tagRecord.tagName = tag;
                }
            }
            tagHandler.onOpenEnd(this);
        }
        HtmlParser.TagListener listener = this.config.handler;
        if (listener != null) {
            listener.onTag(true, tag, attributes);
        }
    }

    private void handleEndTag(String string) {
        String tag = string.toLowerCase(Locale.US);
        TagHandler tagHandler = (TagHandler)TAG_HANDLERS.get(tag);
        if (tagHandler != null) {
            Class spanClass;
            tagHandler.onCloseStart(this);
            if (!this.config.skipSpans && (spanClass = tagHandler.spanClass(this)) != null) {
                Object marker = this.findLastSpan(spanClass);
                int n2 = this.text.getSpanStart(marker);
                int n = this.text.length();
                this.text.removeSpan(marker);
                Object span;
                if (n2 != n && (span = tagHandler.applySpan(this, marker, n2, n)) != null) {
                    this.text.setSpan(span, n2, n, 33);
                } else {
                    span = null;
                }
                if (marker instanceof TagHandler.TagRecord && this.config.spanMap != null) {
                    TagHandler.TagRecord tagRecord = (TagHandler.TagRecord)marker;
                    this.registerSpan(tagRecord, span == null ? new String(tagRecord.tagName) : span);
                }
            }
            tagHandler.onCloseEnd(this);
        }
        HtmlParser.TagListener listener = this.config.handler;
        if (listener != null) {
            listener.onTag(false, tag, null);
        }
    }

    private void registerSpan(TagHandler.TagRecord object, Object object2) {
        int n = object.start;
        int n2 = object.end;
        HtmlParser.SpanRecord spanRecord = new HtmlParser.SpanRecord(object.tagName, object2, n, n2, this.xmlReader.getStartLocation(), this.xmlReader.getEndLocation());
        this.config.spanMap.put(object2, spanRecord);
    }

    static {
        TAG_HANDLERS.put("div", new DivTagHandler());
        TAG_HANDLERS.put("a", new AnchorTagHandler());
        BrTagHandler brHandler = new BrTagHandler();
        TAG_HANDLERS.put("br", brHandler);
        TAG_HANDLERS.put("tr", brHandler);
        TAG_HANDLERS.put("p", new ParagraphTagHandler());
        BoldTagHandler boldHandler = new BoldTagHandler();
        TAG_HANDLERS.put("b", boldHandler);
        TAG_HANDLERS.put("strong", boldHandler);
        TAG_HANDLERS.put("th", boldHandler);
        ItalicTagHandler italicHandler = new ItalicTagHandler();
        TAG_HANDLERS.put("i", italicHandler);
        TAG_HANDLERS.put("em", italicHandler);
        TAG_HANDLERS.put("cite", italicHandler);
        TAG_HANDLERS.put("dfn", italicHandler);
        TAG_HANDLERS.put("big", new BigTagHandler());
        TAG_HANDLERS.put("small", new SmallTagHandler());
        TAG_HANDLERS.put("tt", new MonospaceTagHandler());
        TAG_HANDLERS.put("u", new UnderlineTagHandler());
        TAG_HANDLERS.put("sup", new SuperscriptTagHandler());
        TAG_HANDLERS.put("sub", new SubscriptTagHandler());
        TAG_HANDLERS.put("font", new FontTagHandler());
        TAG_HANDLERS.put("blockquote", new BlockquoteTagHandler());
        RootTagHandler rootHandler = new RootTagHandler();
        TAG_HANDLERS.put("html", rootHandler);
        TAG_HANDLERS.put("head", rootHandler);
        TAG_HANDLERS.put("body", rootHandler);
        HeadingTagHandler headingHandler = new HeadingTagHandler();
        for (int i = 1; i <= 6; ++i) {
            TAG_HANDLERS.put("h" + i, headingHandler);
        }
        TAG_HANDLERS.put("img", new ImageTagHandler());
    }

    private static class SubscriptTagHandler
    extends TagHandler {
        private SubscriptTagHandler() {
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            return new SubscriptRecord();
        }

        @Override
        Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            return new SubscriptSpan();
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            return SubscriptRecord.class;
        }

        private static class SubscriptRecord
        extends TagHandler.TagRecord {
            private SubscriptRecord() {
            }
        }
    }

    private static class SuperscriptTagHandler
    extends TagHandler {
        private SuperscriptTagHandler() {
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            return new SuperscriptRecord();
        }

        @Override
        Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            return new SuperscriptSpan();
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            return SuperscriptRecord.class;
        }

        private static class SuperscriptRecord
        extends TagHandler.TagRecord {
            private SuperscriptRecord() {
            }
        }
    }

    private static class UnderlineTagHandler
    extends TagHandler {
        private UnderlineTagHandler() {
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            return new UnderlineRecord();
        }

        @Override
        Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            return new RichTextEditor.FormatUnderlineSpan();
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            return UnderlineRecord.class;
        }

        private static class UnderlineRecord
        extends TagHandler.TagRecord {
            private UnderlineRecord() {
            }
        }
    }

    private static class MonospaceTagHandler
    extends TagHandler {
        private MonospaceTagHandler() {
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            return new MonospaceRecord();
        }

        @Override
        Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            return new TypefaceSpan("monospace");
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            return MonospaceRecord.class;
        }

        private static class MonospaceRecord
        extends TagHandler.TagRecord {
            private MonospaceRecord() {
            }
        }
    }

    private static class SmallTagHandler
    extends TagHandler {
        private SmallTagHandler() {
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            return new SmallRecord();
        }

        @Override
        Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            return new RelativeSizeSpan(RichTextEditor.FONT_SCALES[1]);
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            return SmallRecord.class;
        }

        private static class SmallRecord
        extends TagHandler.TagRecord {
            private SmallRecord() {
            }
        }
    }

    private static class BigTagHandler
    extends TagHandler {
        private BigTagHandler() {
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            return new BigRecord();
        }

        @Override
        Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            return new RelativeSizeSpan(RichTextEditor.FONT_SCALES[3]);
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            return BigRecord.class;
        }

        private static class BigRecord
        extends TagHandler.TagRecord {
            private BigRecord() {
            }
        }
    }

    private static class ItalicTagHandler
    extends TagHandler {
        private ItalicTagHandler() {
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            return new ItalicRecord();
        }

        @Override
        Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            return new RichTextEditor.ItalicSpan();
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            return ItalicRecord.class;
        }

        private static class ItalicRecord
        extends TagHandler.TagRecord {
            private ItalicRecord() {
            }
        }
    }

    private static class BoldTagHandler
    extends TagHandler {
        private BoldTagHandler() {
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            return new BoldRecord();
        }

        @Override
        Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            return new RichTextEditor.BoldSpan();
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            return BoldRecord.class;
        }

        private static class BoldRecord
        extends TagHandler.TagRecord {
            private BoldRecord() {
            }
        }
    }

    private static class ParagraphTagHandler
    extends TagHandler {
        private ParagraphTagHandler() {
        }

        @Override
        void onCloseEnd(HtmlSpanParser htmlSpanParser) {
            if (HtmlSpanParser.getText(htmlSpanParser).length() > 0) {
                HtmlSpanParser.getText(htmlSpanParser).append('\n');
            }
        }

        @Override
        void onOpenEnd(HtmlSpanParser htmlSpanParser) {
            if (HtmlSpanParser.getText(htmlSpanParser).length() > 0) {
                HtmlSpanParser.getText(htmlSpanParser).append('\n');
            }
        }

        @Override
        void onCloseStart(HtmlSpanParser htmlSpanParser) {
            this.ensureNewline(HtmlSpanParser.getText(htmlSpanParser));
        }

        @Override
        void onOpenStart(HtmlSpanParser htmlSpanParser) {
            this.ensureNewline(HtmlSpanParser.getText(htmlSpanParser));
        }
    }

    private static class AnchorTagHandler
    extends TagHandler {
        private AnchorTagHandler() {
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            string = attributes.getValue("", "href");
            return new LinkRecord(string);
        }

        @Override
        public Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            LinkRecord linkRecord = (LinkRecord)object;
            if (linkRecord.href != null) {
                return new URLSpan(linkRecord.href);
            }
            return null;
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            return LinkRecord.class;
        }

        private static class LinkRecord
        extends TagHandler.TagRecord {
            final String href;

            LinkRecord(String string) {
                this.href = string;
            }
        }
    }

    private static class BrTagHandler
    extends TagHandler {
        private BrTagHandler() {
        }

        @Override
        void onCloseEnd(HtmlSpanParser htmlSpanParser) {
            HtmlSpanParser.getText(htmlSpanParser).append("\n");
        }
    }

    private static class FontTagHandler
    extends TagHandler {
        private FontTagHandler() {
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            String string2 = attributes.getValue("", "color");
            String string3 = attributes.getValue("", "face");
            String string4 = attributes.getValue("", "size");
            return new FontRecord(string2, string3, string4);
        }

        @Override
        Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            FontRecord fontRecord = (FontRecord)object;
            if (!TextUtils.isEmpty(fontRecord.color)) {
                int color = HtmlSpanParser.lookupColor(htmlSpanParser, fontRecord.color);
                if (color != -1) {
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color | -16777216);
                    HtmlSpanParser.getText(htmlSpanParser).setSpan(foregroundColorSpan, n, n2, 33);
                }
            }
            if (fontRecord.face != null) {
                TypefaceSpan typefaceSpan = new TypefaceSpan(fontRecord.face);
                HtmlSpanParser.getText(htmlSpanParser).setSpan(typefaceSpan, n, n2, 33);
            }
            if (!TextUtils.isEmpty(fontRecord.size)) {
                String string = fontRecord.size;
                char c = '\u0000';
                char c2 = string.charAt(0);
                if (c2 == '+' || c2 == '-') {
                    string = string.substring(1);
                    c = c2;
                }
                try {
                    int n3 = Integer.parseInt(string);
                    // A signed size is relative to the default size 3.
                    if (c != '\u0000') {
                        n3 = 3 + (c == '+' ? n3 : - n3);
                    }
                    n3 = Math.max(1, Math.min(5, n3));
                    float f = HtmlSpanParser.getConfig(htmlSpanParser).textSizeDp * RichTextEditor.FONT_SCALES[n3 - 1];
                    AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int)f, true);
                    HtmlSpanParser.getText(htmlSpanParser).setSpan(absoluteSizeSpan, n, n2, 33);
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            return FontRecord.class;
        }

        private static class FontRecord
        extends TagHandler.TagRecord {
            final String color;
            final String face;
            final String size;

            FontRecord(String string, String string2, String string3) {
                this.color = string;
                this.face = string2;
                this.size = string3;
            }
        }
    }

    private static class HeadingTagHandler
    extends ParagraphTagHandler {
        private HeadingTagHandler() {
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            return new HeadingRecord(string.charAt(1) - 49);
        }

        @Override
        Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            HeadingRecord headingRecord = (HeadingRecord)object;
            // Trailing line breaks are left out of the heading spans.
            while (n2 > n && HtmlSpanParser.getText(htmlSpanParser).charAt(n2 - 1) == '\n') {
                --n2;
            }
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(HtmlSpanParser.getHeadingScales()[headingRecord.level]);
            HtmlSpanParser.getText(htmlSpanParser).setSpan(relativeSizeSpan, n, n2, 33);
            RichTextEditor.BoldSpan boldSpan = new RichTextEditor.BoldSpan();
            HtmlSpanParser.getText(htmlSpanParser).setSpan(boldSpan, n, n2, 33);
            return null;
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            return HeadingRecord.class;
        }

        private static class HeadingRecord
        extends TagHandler.TagRecord {
            final int level;

            HeadingRecord(int n) {
                this.level = n;
            }
        }
    }

    private static class DivTagHandler
    extends TagHandler {
        private DivTagHandler() {
        }

        @Override
        void onCloseStart(HtmlSpanParser htmlSpanParser) {
            this.ensureNewline(HtmlSpanParser.getText(htmlSpanParser));
        }

        @Override
        void onOpenStart(HtmlSpanParser htmlSpanParser) {
            this.ensureNewline(HtmlSpanParser.getText(htmlSpanParser));
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            return new DivRecord(attributes);
        }

        @Override
        public Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            DivRecord divRecord = (DivRecord)object;
            String string = divRecord.attributes.getValue("class");
            if (string != null) {
                return new RichTextEditor.LineColorSpan(string);
            }
            string = divRecord.attributes.getValue("align");
            if (string != null) {
                Layout.Alignment alignment = string.equalsIgnoreCase("center") ? Layout.Alignment.ALIGN_CENTER : (string.equalsIgnoreCase("right") ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL);
                if (alignment != Layout.Alignment.ALIGN_NORMAL) {
                    return new AlignmentSpan.Standard(alignment);
                }
            }
            return null;
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            return DivRecord.class;
        }

        private static class DivRecord
        extends TagHandler.TagRecord {
            final Attributes attributes;

            DivRecord(Attributes attributes) {
                this.attributes = attributes;
            }
        }
    }

    private static class BlockquoteTagHandler
    extends ParagraphTagHandler {
        private BlockquoteTagHandler() {
        }

        @Override
        void onCloseEnd(HtmlSpanParser htmlSpanParser) {
        }

        @Override
        void onOpenEnd(HtmlSpanParser htmlSpanParser) {
        }

        @Override
        void onCloseStart(HtmlSpanParser htmlSpanParser) {
            HtmlSpanParser.setQuoteDepth(htmlSpanParser, HtmlSpanParser.getQuoteDepth(htmlSpanParser) - 1);
            if (HtmlSpanParser.getConfig(htmlSpanParser).context != null) {
                super.onCloseStart(htmlSpanParser);
            }
        }

        @Override
        void onOpenStart(HtmlSpanParser htmlSpanParser) {
            if (HtmlSpanParser.getConfig(htmlSpanParser).context != null) {
                super.onOpenStart(htmlSpanParser);
            }
            HtmlSpanParser.setQuoteDepth(htmlSpanParser, HtmlSpanParser.getQuoteDepth(htmlSpanParser) + 1);
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            if (HtmlSpanParser.getConfig(htmlSpanParser).context != null) {
                return new BlockquoteRecord();
            }
            return null;
        }

        @Override
        Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            if (HtmlSpanParser.getConfig(htmlSpanParser).context == null) {
                return null;
            }
            return new QuoteSpan2(HtmlSpanParser.getConfig(htmlSpanParser).context, HtmlSpanParser.getQuoteDepth(htmlSpanParser));
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            if (HtmlSpanParser.getConfig(htmlSpanParser).context == null) {
                return null;
            }
            return BlockquoteRecord.class;
        }

        private static class BlockquoteRecord
        extends TagHandler.TagRecord {
            private BlockquoteRecord() {
            }
        }
    }

    private static class RootTagHandler
    extends TagHandler {
        private RootTagHandler() {
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            if (HtmlSpanParser.getConfig(htmlSpanParser).spanMap != null) {
                return new RootRecord();
            }
            return null;
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            if (HtmlSpanParser.getConfig(htmlSpanParser).spanMap != null) {
                return RootRecord.class;
            }
            return null;
        }

        private static class RootRecord
        extends TagHandler.TagRecord {
            private RootRecord() {
            }
        }
    }

    private static class ImageTagHandler
    extends TagHandler {
        private ImageTagHandler() {
        }

        @Override
        void onCloseStart(HtmlSpanParser htmlSpanParser) {
            // Placeholder character that carries the image span.
            if (!HtmlSpanParser.getConfig(htmlSpanParser).skipSpans && HtmlSpanParser.getConfig(htmlSpanParser).context != null) {
                HtmlSpanParser.getText(htmlSpanParser).append('.');
            }
        }

        @Override
        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            if (!HtmlSpanParser.getConfig(htmlSpanParser).skipSpans) {
                return new ImageRecord(attributes);
            }
            return null;
        }

        @Override
        Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            ImageSpan imageSpan = null;
            if (!HtmlSpanParser.getConfig(htmlSpanParser).skipSpans && HtmlSpanParser.getConfig(htmlSpanParser).context != null) {
                ImageRecord imageRecord = (ImageRecord)object;
                String string = imageRecord.attributes.getValue("", "src");
                if (HtmlSpanParser.getConfig(htmlSpanParser).imageSpanFactory != null) {
                    String string3 = imageRecord.attributes.getValue("", "border");
                    int n3 = 0;
                    if (string3 != null) {
                        try {
                            n3 = Integer.parseInt(string3);
                        }
                        catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    String string4 = imageRecord.attributes.getValue("", "alt");
                    String string2 = imageRecord.attributes.getValue("", "align");
                    n2 = 0;
                    if (string2 != null) {
                        n2 = string2.equalsIgnoreCase("top") ? 2 : (string2.equalsIgnoreCase("middle") ? 1 : 0);
                    }
                    imageSpan = HtmlSpanParser.getConfig(htmlSpanParser).imageSpanFactory.createImageSpan(string, string4, n2, n3);
                }
                if (imageSpan == null) {
                    Drawable drawable = ContextCompat.getDrawable(HtmlSpanParser.getConfig(htmlSpanParser).context, 2131165700);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    imageSpan = new ImageSpan(drawable, string);
                }
            }
            return imageSpan;
        }

        @Override
        Class spanClass(HtmlSpanParser htmlSpanParser) {
            if (!HtmlSpanParser.getConfig(htmlSpanParser).skipSpans) {
                return ImageRecord.class;
            }
            return null;
        }

        private static class ImageRecord
        extends TagHandler.TagRecord {
            final Attributes attributes;

            ImageRecord(Attributes attributes) {
                this.attributes = attributes;
            }
        }
    }

    private static abstract class TagHandler {
        private TagHandler() {
        }

        void onCloseStart(HtmlSpanParser htmlSpanParser) {
        }

        void onCloseEnd(HtmlSpanParser htmlSpanParser) {
        }

        void onOpenStart(HtmlSpanParser htmlSpanParser) {
        }

        void onOpenEnd(HtmlSpanParser htmlSpanParser) {
        }

        Object createSpan(HtmlSpanParser htmlSpanParser, String string, Attributes attributes) {
            return null;
        }

        Object applySpan(HtmlSpanParser htmlSpanParser, Object object, int n, int n2) {
            return null;
        }

        Class spanClass(HtmlSpanParser htmlSpanParser) {
            return null;
        }

        void ensureNewline(SpannableStringBuilder spannableStringBuilder) {
            int n = spannableStringBuilder.length();
            if ((n < 1 || spannableStringBuilder.charAt(n - 1) != '\n') && n != 0) {
                spannableStringBuilder.append("\n");
            }
        }

        static abstract class TagRecord {
            int start;
            int end;
            String tagName;

            TagRecord() {
            }
        }
    }
}
