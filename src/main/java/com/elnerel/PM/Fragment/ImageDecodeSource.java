/*
 * Feeds the generic image loader for one image span: it supplies the input stream and the pixel
 * size the decoded bitmap should fit. The stream is fetched over HTTP from the span's URL, or
 * obtained from the listener through the span's content id. While computing the size it writes the
 * resulting scale factor back into the shared ImageLoadTask, which reads it once decoding ends.
 */
package com.elnerel.PM.Fragment;

import app.util.ImageUtils;

import com.elnerel.PM.Fragment.ImageSpanHelper.ImageLoadConfig;
import com.elnerel.PM.Fragment.ImageSpanHelper.RemoteImageSpan;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class ImageDecodeSource extends ImageUtils.ImageLoader {
    final ImageLoadTask task; 
	
	
	ImageDecodeSource(ImageLoadTask task) {
		super();
		this.task = task;
	}

	/**
	 * Scales the inherited width and height by screen density and shrinks them, keeping their
	 * aspect ratio, to fit within the configured maximum. Example: 400x300 at density 2 with a
	 * 600x600 maximum gives 800x600; aspect 0.75 is below 1, so height becomes
	 * (int)(600*0.75+0.5)=450, width 600, scale 450/600=0.75.
	 */
	@Override
	protected int getMaxDimensions() {
		int w0 = width, h0 = height;
		float density = task.drawable.density;
		int w = (int) (w0 * density), h = (int) (h0 * density);
		ImageLoadConfig config = task.config;
		int maxWidth = config.maxWidth, maxHeight = config.maxHeight;
		if (w > maxWidth || h > maxHeight) {
			float aspect = h0 / (float) w0;
			// True when the image is relatively taller than the box, so height is the limiting
			// side and width is derived from it.
			boolean ofsHeight = maxHeight / (float) maxWidth < aspect;
			if (ofsHeight) {
				int newW = (int) (maxHeight / aspect + 0.5f);
				// Rounding can give zero for extreme aspect ratios; at least one pixel is kept.
				if (newW == 0)
					newW++;
				task.scale = newW / (float) w;
				w = newW;
				h = maxHeight;
			} else {
				int newH = (int) (maxWidth * aspect + 0.5f);
				if (newH == 0)
					newH++;
				task.scale = newH / (float) h;
				h = newH;
				w = maxWidth;
			}
		}
		// Packs height into the upper 16 bits and width into the lower 16, so each must stay below
		// 65536.
		return h << 16 | w;
	}

	@Override
	protected InputStream openStream() throws IOException {
		InputStream is; 
		String contentId = task.span.contentId;
		// A null content id means the span came from an http or https URL; cid images are read
		// through the listener.
		if (contentId == null) {
			URL url = new URL(RemoteImageSpan.getUrl(task.span));
			is = ((HttpURLConnection) url.openConnection()).getInputStream();
		} else
			is = task.config.listener.openStream(contentId);
		return is;
	}

}
