/*
 * Shows a WebView with its first child drawn as a title bar above the page. The page is drawn
 * shifted down by the title height, and a touch gesture goes to the title or to the page depending
 * on where it starts.
 */
package com.elnerel.PM.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class TitleWebView extends WebView {
	private int titleHeight;
	private boolean titleTouched;

	public TitleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int getVisibleTitleBarHeight() {
		// Example: a title 100 high with the page scrolled by 30 shows 70 pixels of title.
		return titleHeight - getScrollY();
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean w = false;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The choice is made on the down event and then held for the rest of the gesture;
				// w keeps it for the final up or cancel event.
				titleTouched = ev.getY() <= getVisibleTitleBarHeight();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				w = titleTouched;
				titleTouched = false;
				break;
		}
		if (titleTouched || w) {
			View view = getChildAt(0);
			if (view != null) {
				// The title view is dispatched in scrolled coordinates; page events below are
				// moved up by the title height.
				ev.offsetLocation(0, getScrollY());
				return view.dispatchTouchEvent(ev);
			}
		}
		ev.offsetLocation(0, -titleHeight);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		int clip = getVisibleTitleBarHeight();
		if (clip > 0) {
			int sx = getScrollX();
			int sy = getScrollY();
			// Clipping the visible title strip stops the page from drawing over the title.
			canvas.clipRect(sx, sy+clip, sx+getWidth(), sy+getHeight());
		}
		canvas.translate(0, titleHeight);
		super.onDraw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting every event keeps the child from receiving touches through the normal
		// dispatch path; it is reached only by the direct call above.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View view = getChildAt(0);
		if (view != null) {
			// The child is removed while the WebView measures itself and is then added back; it is
			// measured with an unspecified height to get its natural title height.
			removeViewInLayout(view);
			final int wms = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			view.measure(widthMeasureSpec, wms);
			titleHeight = view.getMeasuredHeight();
		} else
			titleHeight = 0;

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (view != null)
			addViewInLayout(view, 0, view.getLayoutParams());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View view = getChildAt(0);
		if (view != null)
			view.offsetLeftAndRight(l - view.getLeft());
	}
}
