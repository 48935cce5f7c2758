package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;


import android.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class ImageUtils {

	/**
	 * Widens each 4-bit ARGB channel to 8 bits by repeating the nibble, so 0xF becomes 0xFF and
	 * 0x8 becomes 0x88; full and zero intensity survive exactly.
	 */
	public static int expand4444(short c) {
		int a=(c>>12)&0xf;
		int r=(c>>8)&0xf;
		int g=(c>>4)&0xf;
		int b=c&0xf;
		a|=(a<<4);
		r|=(r<<4);
		g|=(g<<4);
		b|=(b<<4);
		return (a<<24)|(r<<16)|(g<<8)|b;
	}
	
	/**
	 * Keeps only the high nibble of each channel, so 0x8F becomes 0x8 and expands back to 0x88;
	 * the round trip is lossless only where both nibbles match.
	 */
	public static short compress4444(int c) {
		int a=Color.alpha(c)>>4;
		int r=Color.red(c)>>4;
		int g=Color.green(c)>>4;
		int b=Color.blue(c)>>4;
		return (short)((a<<12)|(r<<8)|(g<<4)|b);
	}

	public static void copyExifTags(
			String inputFileName,
			String outputFileName) {
		try {
			ExifInterface ed= new ExifInterface(inputFileName);
			ExifInterface ed2=new ExifInterface(outputFileName);

			// Every public static String constant of ExifInterface is taken as a tag name.
			for (Field field : ExifInterface.class.getFields()) {
				if (field.getType() != String.class ||
						(field.getModifiers() & Modifier.STATIC) == 0)
					continue;

				String tagName;
				try {
					tagName = (String) field.get(ed);
				} catch (Exception e) {
					continue;
				}

				// Image size tags are not copied
				if ("ImageLength".equals(tagName)) continue;
				if ("ImageWidth".equals(tagName)) continue;

				String value = ed.getAttribute(tagName);
				if (value != null) ed2.setAttribute(tagName, value);
			}
			ed2.setAttribute("Program name", "ProfiMail (Android)");
			ed2.saveAttributes();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static int getAverageColor(Bitmap image, boolean setOpaque) {
		// Filtered halving down to one pixel blends all pixels into one colour. An image already
		// 1x1 is returned unchanged.
		image = scaleToFit(image, 1, 1);
		int c = image.getPixel(0, 0);
		if (setOpaque) c |= 0xff000000;
		return c;
	}

	public static Drawable getDefaultImage(Context a) {
		AssetDrawableLoader dl = new AssetDrawableLoader(a);
		return dl.getAppIcon("a.jpg", null);
	}

	/**
	 * @return width in the low 16 bits, height in the high 16 bits
	 */
	public static int getImageSize(InputStream st) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(st, null, op);
		// Height takes the high 16 bits, so 640x480 packs to 0x01E00280. Sides above 65535 do not
		// fit.
		return (op.outHeight << 16) | op.outWidth;
	}

	public static String formatMegapixels(int width, int height) {
		float px = width * height / 1000000f;
		if (px < .3f) return null;
		// The fraction is truncated to one digit, not rounded. 1280x960 is 1.2288 MPx and gives
		// "1.2MPx", while 1920x1080 gives "2MPx".
		int decimal = (int) ((px - Math.floor(px)) * 10);
		StringBuilder sb = new StringBuilder(Integer.toString((int) px));
		if (decimal != 0) sb.append('.').append(decimal);
		sb.append("MPx");
		return sb.toString();
	}

	public static Bitmap scaleToFit(Bitmap image, int maxWidth, int maxHeight) {
		int w = image.getWidth();
		int h = image.getHeight();
		if (w <= maxWidth && h <= maxHeight) return image;

		// Determine new size of image: it must be smaller than both limit
		// lines, and the aspect ratio must stay the same.

		Matrix m = new Matrix();
		final RectF fromImage=new RectF(0, 0, w, h);
		final RectF toScreen=new RectF(0, 0, maxWidth, maxHeight);
		// START keeps the aspect ratio and fits inside both limits. Mapping the far corner gives
		// the new size, so 4000x3000 into 800x800 becomes 800x600. The clamps absorb float
		// rounding and keep at least one pixel.
		m.setRectToRect(fromImage, toScreen, Matrix.ScaleToFit.START);
		float p[] = new float[] { w, h };
		m.mapPoints(p);
		int toW = (int) p[0];
		if (toW > maxWidth) toW = maxWidth;
		if (toW < 1) toW = 1;
		int toH = (int) p[1];
		if (toH > maxHeight) toH = maxHeight;
		if (toH < 1) toH = 1;

		// Scale the image by halving the dimensions first
		final boolean filter = true;
		Bitmap nImage = image;
		try {
			// Loop while none of the image dimensions is less than twice
			// the target dimension
			while (nImage.getWidth() >= toW * 2 && nImage.getHeight() >= toH * 2) {
				int width = (nImage.getWidth() + 1) / 2;
				int height = (nImage.getHeight() + 1) / 2;
				nImage = Bitmap.createScaledBitmap(nImage, width, height, filter);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// See if there is any need for last scaling
		if (nImage.getWidth() > toW || nImage.getHeight() > toH) {
			nImage = Bitmap.createScaledBitmap(nImage, toW, toH, filter);
		}
		return nImage;
	}

	/**
	 * Launch an external application to show the image
	 * @param uri Uri of the image
	 * @param c Context to launch the viewer from
	 */
	public static void viewImage(Uri uri, Context c) {
		Intent in = new Intent(Intent.ACTION_VIEW);
		in.setDataAndType(uri, "image/*");
		try {
			c.startActivity(in);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static Bitmap rotateBitmap(Bitmap b, int rotation) {
		Matrix m =new Matrix();
		m.postRotate(rotation);
		Bitmap rb = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
				m, false);
		// The source bitmap is recycled unless it is returned, so callers must use only the returned one.
		if (rb != b) b.recycle();
		return rb;
	}

	public static abstract class ImageLoader {
		public Bitmap bitmap;
		public int width, height;

		protected abstract InputStream openStream() throws IOException;
		/**
		 * Width is in the low 16 bits and height in the high 16 bits, as from getImageSize.
		 */
		protected abstract int getMaxDimensions();

		/**
		 * Decode the privided input into bitmap
		 * @param scale_up If true, scale image up to match maxWidth,
		 * 	maxHeight. That means, that if the image is smaller that
		 * 	max dimensions, it is blurred
		 * @param use_565 If true, use RGB_565 decoding. This saves memory,
		 * 	but produces a slight banding effect.
		 */
		public void decode(boolean scale_up, boolean use_565) throws IOException {
			InputStream input = openStream();
		    // The mark covers the first 64 KB. If the bounds pass reads beyond that, reset fails
		    // and the stream is reopened below.
		    input = new ResettableInputStream(input, 64*1024);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, options);
			width = options.outWidth;
			height = options.outHeight;

			// Resolve maximum image size.
			boolean scale = false;
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = use_565 ? Bitmap.Config.RGB_565 :
				Bitmap.Config.ARGB_8888;
			options.inDither = true;

			final int max = getMaxDimensions();
			final int maxWidth = max & 0xffff;
			final int maxHeight = (max >> 16) & 0xffff;
			scale = maxWidth < width || maxHeight < height;
			if (scale) {
				final boolean png = "image/png".equals(options.outMimeType);
				options.inSampleSize = 1;
				// Halve the sample size while the result stays above the
				// maximum size; PNG images are not subsampled below 256K pixels
				while (options.outWidth / 2 >= maxWidth &&
						options.outHeight / 2 >= maxHeight  &&
						(!png ||
						(options.outWidth * options.outHeight >= 256*1024))) {
					options.outWidth >>= 1;
					options.outHeight >>= 1;
					options.inSampleSize <<= 1;
				}
			}
			// Rewind the input, or reopen it if that is not possible
			try {
				input.reset();
			} catch (Exception e) {
				input.close();
				try {
					input = openStream();
				} catch (IOException e1) {
					AppUtils.logError("Decode image: can't reopen input");
					e1.printStackTrace();
					return;
				}
			}
			Bitmap b = BitmapFactory.decodeStream(input, null, options);
			bitmap = b;
			input.close();
			if (b == null) {
				AppUtils.logError("Failed to decode image");
				return;
			}

			if (scale) {
				b = scaleToFit(b, maxWidth, maxHeight);
			} else if (scale_up && b.getWidth() < maxWidth &&
					b.getHeight() < maxHeight) {
				// Scale up an image smaller than the maximum size
				try {
					// Stretches to exactly the limits, so the aspect ratio is not kept.
					Bitmap nb = Bitmap.createScaledBitmap(b, maxWidth,
							maxHeight, true);
					b.recycle();
					b = nb;
				} catch (OutOfMemoryError e) {
					// Keep the unscaled image
					AppUtils.logWarning("Out of memory while decoding image");
					e.printStackTrace();
				}
			}
				
			bitmap = b;
		}

		private static class ResettableInputStream extends BufferedInputStream {

			ResettableInputStream(InputStream in, int i) {
				super(in, i);
				// Marking at construction makes reset() return to the stream start.
				mark(i);
			}

			@Override
			public boolean markSupported() {
				return false;
			}
			
		}
	}
}
