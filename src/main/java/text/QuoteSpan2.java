/*
 * Draws quoted text with a bar in the leading margin, coloured by quote depth, and reserves that
 * margin's width; the widths in pixels are computed once from the screen density.
 */
package text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.QuoteSpan;

/**
 * Quoted text: a bar in front of the lines, coloured by the quote depth (0 for the outer quote).
 */
public class QuoteSpan2 extends QuoteSpan {
    private static final int[] COLORS = {0xFF3366CC, 0xFF33994C, 0xFFCC7A00, 0xFF993399};
    private final int stripeWidth;
    private final int gapWidth;

    public QuoteSpan2(Context context, int depth) {
        // Negative depths get the first colour, and colours repeat every four levels, so depth 5
        // uses COLORS[1].
        super(COLORS[Math.max(depth, 0) % COLORS.length]);
        float density = context.getResources().getDisplayMetrics().density;
        // Rounded to the nearest pixel, with at least one pixel so the bar never vanishes.
        stripeWidth = Math.max(1, (int) (2 * density + 0.5f));
        gapWidth = (int) (6 * density + 0.5f);
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return stripeWidth + gapWidth;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
            CharSequence text, int start, int end, boolean first, Layout layout) {
        // The paint is shared with text drawing, so its style and colour are restored afterwards.
        Paint.Style style = p.getStyle();
        int color = p.getColor();
        p.setStyle(Paint.Style.FILL);
        p.setColor(getColor());
        // dir is -1 for right-to-left text, so the bar then extends left from x.
        c.drawRect(x, top, x + dir * stripeWidth, bottom, p);
        p.setStyle(style);
        p.setColor(color);
    }
}
