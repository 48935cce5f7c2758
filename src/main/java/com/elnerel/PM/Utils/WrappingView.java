/*
 * Lays children out left to right and wraps to a new line when the next child would pass the
 * width. The left padding is used as the gap between children and between lines, and padding is
 * then cleared. onMeasure records each line's height in lineHeights, and onLayout relies on those
 * values to centre each child in its line. Both methods therefore need the same wrap test.
 */
package com.elnerel.PM.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class WrappingView extends ViewGroup {
	    private final int spacing;
	    private final ArrayList lineHeights = new ArrayList();
	 
	    @Override
	    public LayoutParams generateLayoutParams(AttributeSet attrs) {
	        return new MarginLayoutParams(getContext(), attrs);
	    }
	 
	    public WrappingView(Context ctx, AttributeSet attrs) {
	        super(ctx, attrs);
	        spacing = getPaddingLeft();
	        setPadding(0,0,0,0);
	    }
	 
	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	 
	        int myWidth = getMeasuredWidth();
	        int childVIewCount = getChildCount();
	 
	        int x = 0;
	        int y = 0;
	        int lineHeight = 0;
	        int arrayIndex = 0;
	        for (int i = 0; i < childVIewCount; i++) {
	            View child = getChildAt(i);
	            int childWidth = child.getMeasuredWidth();
	            int childHeight = child.getMeasuredHeight();
	            // Reads the line height stored by onMeasure; a line break here must happen exactly
	            // where onMeasure made one, or the index falls out of step.
	            lineHeight = (Integer) lineHeights.get(arrayIndex);
	 
	            if (((x + childWidth) > myWidth) && (x > 0)) {
	                x = 0;
	                y += lineHeight + spacing;
	                lineHeight = (Integer) lineHeights.get(++arrayIndex);
	            }
	            int cTop = y + (lineHeight - childHeight) / 2;
	            child.layout(x, cTop, x + childWidth, cTop + childHeight);
	            x += childWidth + spacing;
	        }
	    }
	 
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

	        lineHeights.clear();
	        // getDefaultSize returns 0 for an unspecified width, and wrapping is then turned off.
	        int myWidth = View.getDefaultSize(0, widthMeasureSpec);
	        int childVIewCount = getChildCount();
	 
	 		int x = 0;
	        int y = 0;
	        int lineHeight = 0;
	        
	        for (int i = 0; i < childVIewCount; i++) {
	            View child = getChildAt(i);
	            measureChild(child, widthMeasureSpec, heightMeasureSpec);
	            int childWidth = child.getMeasuredWidth();
	            int childHeight = child.getMeasuredHeight();
	            
	            // Example with width 100, spacing 10 and children 40 wide: the second child ends
	            // at 90, while the third would reach 140, so it starts a new line.
	            if (myWidth != 0 && ((x + childWidth) > myWidth) && (x > 0)) {
	                y += lineHeight + spacing;
	                lineHeights.add(lineHeight);
                    lineHeight = 0;
	                x = 0;
	            }

                lineHeight = Math.max(lineHeight, childHeight);
	            x += childWidth + spacing;
	        }
            lineHeights.add(lineHeight);
	 
	        // Only the gaps between lines are added, so no spacing follows the last line.
	        int wantedHeight = y + lineHeight;

            if (myWidth == 0)
                myWidth = x;
	        setMeasuredDimension(myWidth, wantedHeight);
	    }
}
