/*
 * Runs one image load for a RemoteImageSpan: the background step decodes through an
 * ImageDecodeSource, and the completion step installs the bitmap into the span's drawable and
 * notifies the listener. A failed decode falls back to the loading placeholder bitmap and skips
 * the size-change notice. It finally clears its own reference from the span so a later load starts
 * fresh.
 */
package com.elnerel.PM.Fragment;

import app.util.BackgroundTask;
import app.util.ImageUtils;

import android.graphics.drawable.BitmapDrawable;

import androidx.core.content.ContextCompat;

import com.elnerel.PM.Fragment.ImageSpanHelper.ImageLoadConfig;
import com.elnerel.PM.Fragment.ImageSpanHelper.RemoteImageSpan;
import com.elnerel.PM.R;

import java.io.IOException;

class ImageLoadTask extends BackgroundTask {
	final RemoteImageSpan span;
	final ImageLoadConfig config;
	final RemoteImageSpan.SpanDrawable drawable;
	/**
	 * Written by ImageDecodeSource.getMaxDimensions when the image is shrunk; stays 1 otherwise.
	 */
	float scale = 1;
	private final ImageUtils.ImageLoader decodeTask;
	
	
	ImageLoadTask(RemoteImageSpan span, ImageLoadConfig config, RemoteImageSpan.SpanDrawable drawable) {
		super();
		// The decoder keeps a reference to this task and reads span, config and drawable only
		// while decoding, after the constructor has set them.
		decodeTask = new ImageDecodeSource(this); 
		this.span = span;
		this.config = config;
		this.drawable = drawable;
	}

	@Override
	protected void doInBackground2() {
		try {
			decodeTask.decode(true, true);
		} catch (IOException e) {
			// A read or decode error is only logged, leaving the decoder's bitmap null for
			// onPostExecute to replace.
			e.printStackTrace();
		}
	
		// Set even when decoding failed, so load() will not retry this span unless setUrl resets
		// the flag.
		span.loaded = true;
	}
	
	@Override
	protected void onPostExecute() {
		ImageUtils.ImageLoader decoder = decodeTask;
		if (decoder.bitmap == null) { // decoding failed :(
			decoder.bitmap = ((BitmapDrawable) ContextCompat.getDrawable(config.context, R.drawable.loading)).getBitmap();
		} else {
			// Reports the decoded size only when a bitmap was produced.
			span.notifySizeChanged(config, decoder.width, decoder.height, scale);
		}
		drawable.setBitmap(decoder.bitmap);
		config.listener.onImageLoaded(span);
		// Drops the span's task reference so cancelLoad has nothing left to cancel.
		RemoteImageSpan.setLoadTask(span, null);
	}
}
