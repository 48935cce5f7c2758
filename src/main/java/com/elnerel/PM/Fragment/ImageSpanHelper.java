/*
 * Builds image spans for parsed HTML and loads their pictures afterwards. createImageSpan gives
 * each span a drawable that shows a loading bitmap at first. startImageLoads walks every
 * RemoteImageSpan in a text, swaps in a progress bitmap and starts an ImageLoadTask, whose result
 * resizes the drawable and calls back the listener. cancelImageLoads stops pending tasks, and
 * refreshAll re-sets the spans so layout picks up the new drawable sizes. The drawable also
 * supplies font metrics for vertical alignment and draws an optional black border.
 */
package com.elnerel.PM.Fragment;

import app.html.HtmlParser;
import app.util.AppUtils;
import app.util.BackgroundTask;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elnerel.PM.R;

import java.io.IOException;
import java.io.InputStream;

public class ImageSpanHelper implements HtmlParser.ImageSpanFactory {
	protected final Resources resources;
	private final Context context;

	
	public interface ImageSpanCallback {
		void onImageLoaded(ImageSpan span);
		void onImageSizeChanged(ImageSpan span, int newWidth, int newHeight);
		InputStream openStream(String contentId) throws IOException;
	}
	
	public ImageSpanHelper(Context context) {
		resources = context.getResources();
		this.context = context;
	}
	
	/**
	 * A single config, holding the size limits, is shared by all spans of the text and is built
	 * only when at least one span exists.
	 */
	public static void startImageLoads(Context context, Spanned spanned, ImageSpanCallback listener) {
		RemoteImageSpan[] spans = spanned.getSpans(0, spanned.length(), RemoteImageSpan.class);
		if (spans.length > 0) {
			ImageLoadConfig config = new ImageLoadConfig(context, listener);
			for (RemoteImageSpan span : spans)
				span.load(config);
		}
	}
	
	/**
	 * Sets each image span again at its place, so the text is laid out anew with the spans'
	 * current sizes.
	 */
	public static void refreshAll(Editable text) {
		for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class))
			text.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
	}
	
	public static void cancelImageLoads(Spanned spanned) {
		RemoteImageSpan[] spans = spanned.getSpans(0, spanned.length(), RemoteImageSpan.class);
		for (RemoteImageSpan span : spans)
			span.cancelLoad();
	}
	
	
	@Override
	public ImageSpan createImageSpan(String src, String altStr, int verticalAlign,
			int borderWidth) {
		RemoteImageSpan span = new RemoteImageSpan(src, altStr, new RemoteImageSpan.SpanDrawable(context, verticalAlign, borderWidth)); 
		return span;
	}

	
	/**
	 * Holds the listener and the maximum image size in pixels, read once from dimension resources.
	 */
	protected static class ImageLoadConfig {
		final Context context;
		final ImageSpanCallback listener;
		final int maxWidth, maxHeight;

		
		ImageLoadConfig(Context context, ImageSpanCallback listener) {
			this.context = context;
			this.listener = listener;
			Resources res = context.getResources();
			maxWidth = res.getDimensionPixelSize(R.dimen.image_max_width);
			maxHeight = res.getDimensionPixelSize(R.dimen.image_max_height);
		}
	}
	
	
	protected static class RemoteImageSpan extends ImageSpan {
		/**
		 * Set only for cid URLs; null tells ImageDecodeSource to open the URL over HTTP.
		 */
		String contentId;
		private String url;
		/**
		 * Marks a finished load attempt; load() skips spans with it set until setUrl clears it.
		 */
		boolean loaded;
		private BackgroundTask loadTask;
		final String originalUrl;

		
		RemoteImageSpan(String src, String originalUrl, Drawable d) {
			super(d);
			
			this.originalUrl = originalUrl;
			setUrl(src);
		}
		
		// accessors used by the loader classes
		static String getUrl(RemoteImageSpan span) {
			return span.url;
		}
		
		static void setLoadTask(RemoteImageSpan span, BackgroundTask task) {
			span.loadTask = task;
		}
		
		/**
		 * Loads only http, https and cid URLs; other schemes are logged and ignored, and a URL
		 * without a scheme is skipped silently.
		 */
		void load(ImageLoadConfig config) {
			if (loaded || url == null)
				return;
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			if (scheme == null)
				return;
			if (scheme.equals("http") || scheme.equals("https")) {
				// ok
			} else if (scheme.equals("cid")) {
				// Drops the four-character "cid:" prefix, keeping the content id.
				contentId = url.substring(4);
				// ok
			} else {
				AppUtils.logError("Invalid image url: " + url);
				return;
			}
			SpanDrawable drawable = getDrawable();
			// Shows the progress bitmap and notifies the listener right away so the text redraws
			// before the load finishes.
			drawable.setBitmap(((BitmapDrawable) ContextCompat.getDrawable(config.context, R.drawable.mini_progress)).getBitmap());
			config.listener.onImageLoaded(this);
			
			// Cancels any earlier task for this span so only the newest load delivers a bitmap.
			if (loadTask != null)
				loadTask.cancel(true);
			loadTask = new ImageLoadTask(this, config, drawable);
			loadTask.execute2();
		}
		
		void cancelLoad() {
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			
		}
		
		protected void notifySizeChanged(ImageLoadConfig config, int width, int height, @SuppressWarnings("unused") float scale) {
			config.listener.onImageSizeChanged(this, width, height);
		}
		
		/**
		 * Clears loaded so the next load() fetches the new URL.
		 */
		void setUrl(String url) {
			this.url = url;
			loaded = false;
		}
		
		@Override
		public SpanDrawable getDrawable() {
			return (SpanDrawable) super. getDrawable();
		}
		
		/**
		 * The drawable's bottom is the image height, and the returned width is its right edge plus
		 * one pixel. Metrics first put the image's bottom on the text's descent, then shift it by
		 * verticalAlign: 1 centres it on the line, 2 shifts by the full height difference,
		 * anything else leaves it. Example: height 100, descent 5, ascent -20, align 1:
		 * yShift=(100-25)/2=37, ascent -58, descent 42, top -63, bottom 37.
		 */
		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			SpanDrawable d = getDrawable();
			Rect bounds = d.getBounds();
			if (fm != null) {
				int size = bounds.bottom;
				Paint.FontMetricsInt pfm = paint.getFontMetricsInt(); 
				int cap = pfm.descent;
				int lineHeight = cap - pfm.ascent; 
				fm.ascent = cap - size;
				fm.descent = cap;
				fm.top = -size;
				fm.bottom = 0;
				
				int yShift;
				switch(d.verticalAlign) {
				case 1:
					yShift = (size - lineHeight) / 2;
					break;
				case 2:
					yShift = size - lineHeight;
					break;
				default:
					yShift = 0;
					break;
				}
				fm.ascent += yShift;
				fm.descent += yShift;
				fm.top += yShift;
				fm.bottom = yShift;
				
				// Only a negative shift, from an image shorter than the line, moves the drawing;
				// draw applies it as a translation.
				d.baselineShift = Math.min(0, yShift);
			}
			return bounds.right + 1;
		}
		
		@Override
		public String getSource() {
			return url;
		}
		
		
		/**
		 * Draws the span's bitmap stretched to its bounds and, when borderWidth is positive, a
		 * black stroke inside them; the bounds always follow the current bitmap's size.
		 */
		protected static class SpanDrawable extends Drawable {
			private final Paint paint = new Paint();
			protected Bitmap bitmap; 
			protected final float density; 
			int verticalAlign;
			/**
			 * Vertical offset set by getSize and applied in draw; zero or negative.
			 */
			int baselineShift;
			private Rect strokeRect;
			int borderWidth;
			private Paint strokePaint;
			
			SpanDrawable(Context context, int verticalAlign, int borderWidth) {
				this.verticalAlign = verticalAlign;
				density = context.getResources().getDisplayMetrics().density;
				this.borderWidth = borderWidth;
				// density and borderWidth are set before this because setBitmap leads through
				// setBounds to updateStroke, which reads both.
				setBitmap(((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.loading)).getBitmap());
			}

			/**
			 * Converts borderWidth to pixels with rounding and a one-pixel minimum, then insets
			 * the stroke by half its width so it stays inside the bounds. Example: width 3 gives
			 * offsets 1 and 2, so the rectangle runs from 1 to width-2.
			 */
			private void updateStroke() {
				if (borderWidth == 0)
					return;
				final int BORDER_WIDTH = (int) (borderWidth * density + 0.5f);
				int borderWidth = BORDER_WIDTH >= 1 ? BORDER_WIDTH : 1;
				if (strokePaint == null) {
					strokePaint = new Paint();
					strokePaint.setColor(Color.BLACK);
					strokePaint.setStyle(Paint.Style.STROKE);
					strokeRect = new Rect();
				}
				int off0 = borderWidth / 2;
				int off1 = (borderWidth + 1) / 2;
				strokeRect.set(off0, off0, getBounds().width() - off1, getBounds().height() - off1);
				strokePaint.setStrokeWidth(borderWidth);
			}
			
			void setBitmap(Bitmap bitmap) {
				this.bitmap = bitmap;
				setBounds(0, 0, bitmap.getWidth(), this.bitmap.getHeight());
			}
			void setBorderWidth(int px) {
				this.borderWidth = px;
				updateStroke();
			}
			
			@Override
			public void draw(Canvas canvas) {
				if (baselineShift != 0)
					canvas.translate(0, baselineShift);
				canvas.drawBitmap(bitmap, null, getBounds(), paint);
				if (borderWidth > 0)
					canvas.drawRect(strokeRect, strokePaint);
			}
			
			@Override
			public void setAlpha(int alpha) {
			}
			
			@Override
			public void setColorFilter(ColorFilter cf) {
				paint.setColorFilter(cf);
			}
			
			@Override
			public int getOpacity() {
				int retVal = bitmap.hasAlpha() ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
				return retVal;
			}
			
			/**
			 * Recomputes the stroke rectangle whenever the bounds change, so the border follows
			 * each new bitmap.
			 */
			@Override
			public void setBounds(int left, int top, int right, int bottom) {
				super.setBounds(left, top, right, bottom);
				updateStroke();
			}
		}
	}
}
