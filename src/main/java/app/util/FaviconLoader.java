/*
 * Finds small images for display: site favicons fetched over HTTPS, scaled icons of the app that
 * would open a file, and downsampled thumbnails of local images. Favicons come either from a fixed
 * /favicon.ico path or by streaming a page's HTML until an icon link, a meta refresh or the end of
 * head is seen, following up to five redirects. App icons are resolved through the PackageManager
 * and cached per instance in two maps. Thumbnails are decoded in two passes, bounds first and then
 * pixels, over a stream that can be rewound or reopened between them.
 */
package app.util;

import app.cert.ListItem;
import app.html.HtmlParser;
import app.base.MimeTypes;
import app.base.Utils;
import android.media.ExifInterface;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class FaviconLoader {
	private final ProfiMailApp app;
	private final int iconSize;
	/**
	 * Keyed by lower-case file extension; only holds entries when the extension maps to a known
	 * MIME type.
	 */
	private final HashMap iconsByHost = new HashMap();
	/**
	 * Keyed by MIME type; used when no usable extension exists.
	 */
	private final HashMap iconsByPackage = new HashMap();

	public FaviconLoader(ProfiMailApp app) {
		this.app = app;
		// Target edge, in pixels, for the square that app icons are scaled to fit.
		iconSize = app.getResources().getDimensionPixelSize(R.dimen.time_column_width);
	}

	public static Bitmap loadFaviconFile(String host) {
		if (host == null)
			return null;
		String url = "https://www." + host + "/favicon.ico";
		return AppUtils.loadRemoteBitmap(url, 100);
	}

	public static Bitmap loadFaviconFromSite(String host) {
		return loadFaviconFromPage("https://www." + host, 0);
	}

	/**
	 * Returns null on any non-200 reply, any exception, or when the head closes with no icon link.
	 * redirectDepth caps both HTTP redirects and meta-refresh hops at five.
	 */
	private static Bitmap loadFaviconFromPage(String url, int redirectDepth) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);

			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// Only 301 and 302 are followed; the Location value is fetched as given, without
				// being resolved against the current URL.
				if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) && redirectDepth < 5) {
					final String loc = conn.getHeaderField("Location");
					if (loc != null)
						return loadFaviconFromPage(loc, redirectDepth + 1);
				}
				return null;
			}

			InputStream in = conn.getInputStream();
			try {
				@SuppressWarnings("AnonymousInnerClassMayBeStatic")
				class FaviconHtmlHandler implements HtmlParser.TagListener {
					class IconLinkFound extends Error {
						final String href;

						IconLinkFound(String href) {
							this.href = href;
						}
					}
					class RefreshFound extends Error {
						final String url;

						RefreshFound(String url) {
							this.url = url;
						}
					}

					class HeadFound extends Error {
					}

					@Override
					public void onTag(boolean open, String tag, Attributes attrs) {
						if (open) {
							if (attrs == null)
								return;
							if (tag.equals("link")) {
								String rel = attrs.getValue("rel");
								if ("icon".equals(rel) || "shortcut icon".equals(rel)) {
									String href = attrs.getValue("href");
									if (!TextUtils.isEmpty(href))
										throw new IconLinkFound(href);
								}
							} else if (tag.equals("meta")) {
								String refresh = attrs.getValue("http-equiv");
								if ("REFRESH".equalsIgnoreCase(refresh)) {
									String content = attrs.getValue("content");
									if (content != null) {
										for (String part : content.split(";\\s*")) {
											if (part.toLowerCase(Locale.US).startsWith("url=")) {
												String url = part.substring(4).trim().replaceAll("['\"]", "");
												// Relative refresh targets are ignored, so parsing
												// goes on.
												if (url.startsWith("http://") || url.startsWith("https://"))
													throw new RefreshFound(url);
											}
										}
									}
								}
							}
						} else if (tag.equals("head")) {
							// end of head reached without an icon link
							throw new HeadFound();
						}
					}
				}

				HtmlParser hr = new HtmlParser.HtmlReader(in);
				hr.handler = new FaviconHtmlHandler();
				hr.stopOnError = true;
				try {
					hr.parse();
				} catch (FaviconHtmlHandler.IconLinkFound il) {
					String s = il.href;

					if (s.startsWith("//")) {
						final int idx = url.indexOf(':');
						if (idx == -1)
							return null;
						s = url.substring(0, idx + 1) + s;
					} else {
						String s1 = s.toLowerCase(Locale.US);
						if (!s1.startsWith("http://") && !s1.startsWith("https://")) {
							if (s.startsWith("/"))
								s = url + s;
							else
								s = url + "/" + s;
						}
					}

					final Bitmap bmp = AppUtils.loadRemoteBitmap(s, 100);
					if (bmp != null)
						AppUtils.logDebug("Found favicon at url " + url + " [" + s + ']');

					return bmp;
				} catch (FaviconHtmlHandler.RefreshFound rf) {
					if (redirectDepth < 5) {
						// Tries the refresh target's /favicon.ico first, and only then parses the
						// target page.
						Bitmap bmp3 = AppUtils.loadRemoteBitmap(rf.url + "/favicon.ico", 100);
						if (bmp3 != null)
							return bmp3;
						return loadFaviconFromPage(rf.url, redirectDepth + 1);
					}
				} catch (FaviconHtmlHandler.HeadFound hf) {
					// Nothing found
				}

			} finally {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}

	private Drawable scaleDrawable(Drawable icon) {
		if (icon instanceof BitmapDrawable) {
			Bitmap bmp = ((BitmapDrawable) icon).getBitmap();
			// Replaces the drawable only when scaleToFit returned a different bitmap; other
			// drawable types pass through unscaled.
			Bitmap bmp1 = ImageUtils.scaleToFit(bmp, iconSize, iconSize);
			if (bmp != bmp1)
				icon = new BitmapDrawable(app.getResources(), bmp1);
		}
		return icon;
	}

	private static void computeTargetSize(Context ctx, BitmapFactory.Options options, Point target) {
		int h;
		// Both sides start at the thumbnail height, and the longer image side keeps it. For a
		// 400x200 image and a height of 100, ar is 0.5, so the target becomes 100x50; for 200x400
		// it becomes 50x100. A side that rounds to 0 is raised to 1.
		target.y = target.x = h = ctx.getResources().getDimensionPixelSize(R.dimen.attachment_thumb_height);

		float ar = (float) options.outHeight / (float) options.outWidth;
		if (1 < ar) {
			h = (int) (h / ar);
			target.x = h;
			if (h == 0)
				target.x++;
		} else {
			h = (int) (h * ar);
			target.y = h;
			if (h == 0)
				target.y++;
		}
	}

	private static InputStream cancellableStream(InputStream in, final AppUtils.CancelFlag flag) {
		if (flag == null)
			return in;

		FilterInputStream is = new FilterInputStream(in) {
			// The flag is checked before each buffered read, so cancelling makes the next bulk
			// read throw and aborts the decode.
			@Override public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
				if (flag.cancelled)
					throw new IOException("Cancel signal");
				return super.read(buffer, byteOffset, byteCount);
			}
		};
		return is;
	}

	/**
	 * Synchronized because both caches are plain HashMaps. A fallback icon is also cached, so a
	 * type with no handler is not queried again.
	 */
	public synchronized Drawable getAppIcon(final String fileName, final String type) {
		if (fileName == null && type == null)
			return ContextCompat.getDrawable(app, R.drawable.icon);
		Drawable icon;

		String s = type;
		String ext = Utils.getLowerCaseFileExtension(fileName);
		// A known extension overrides the given type and also picks the extension cache; an
		// unknown one is dropped, so the given type is used instead.
		if (ext != null) {
			String extType = MimeTypes.getMimeTypeFromExtension(ext);
			if (extType != null)
				s = extType;
			else
				ext = null;
		}
		if (s == null)
			return ContextCompat.getDrawable(app, R.drawable.icon);

		if (ext != null)
			icon = (Drawable) iconsByHost.get(ext);
		else
			icon = (Drawable) iconsByPackage.get(s);

		if (icon == null) {
			Intent i = ProfiMailApp.createViewIntent(fileName, s, false);
			PackageManager pm = app.getPackageManager();
			List<ResolveInfo> resList = pm.queryIntentActivities(i, 0);

			boolean isDefaultApp = true;
			if (resList.isEmpty()) {
				// Fall back to a chooser intent
				i = Intent.createChooser(i, null);
				resList = pm.queryIntentActivities(i, 0);
				isDefaultApp = false;
			}

			if (!resList.isEmpty()) {
				ResolveInfo ri = null;
				// The system's resolved activity is preferred only if it also appears in the
				// queried list; otherwise isDefaultApp becomes false and the ranking below picks
				// one.
				ResolveInfo defResInfo = pm.resolveActivity(i, 0);
				if (defResInfo != null) {
					ri = defResInfo;
					boolean foundDefaultApp = false;
					for (ResolveInfo resInfo : resList) {
						if (resInfo.activityInfo.name.equals(defResInfo.activityInfo.name)) {
							foundDefaultApp = true;
							break;
						}
					}
					isDefaultApp = isDefaultApp && foundDefaultApp;
					if (!foundDefaultApp)
						ri = null;
				}
				if (ri == null) {
					ri = resList.get(0);
					String ourName = app.getPackageName();
					int curPri = 0;
					// Ranks handlers: this app 30, "com.example." 10, "com.google." or
					// "com.android." 5, others 0. Only a strictly higher rank replaces the pick,
					// so ties keep the earlier entry and the list head wins if every rank is 0.
					for (ResolveInfo resInfo: resList) {
						int pri = 0;
						String name = resInfo.activityInfo.packageName;
						if (ourName.equals(name))
							pri = 30;
						else if (name.startsWith("com.google.") || name.startsWith("com.android."))
							pri = 5;
						else if (name.startsWith("com.example."))
							pri = 10;
						if (curPri < pri) {
							curPri = pri;
							ri = resInfo;
						}
					}
				}
				try {
					icon = ri.loadIcon(pm);
					icon = scaleDrawable(icon);
					if (icon != null) {
						// Encodes in the drawable state whether a default handler was found (1 or
						// 0) and how many handlers matched.
						final int[] state = {isDefaultApp ? 1 : 0, resList.size()};
						icon.setState(state);
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

			if (icon == null)
				icon = ContextCompat.getDrawable(app, R.drawable.icon);
			if (ext != null)
				iconsByHost.put(ext, icon);
			else
				iconsByPackage.put(s, icon);
		}

		return icon;
	}

	public Bitmap loadImage(ListItem.FileSource smf, AppUtils.CancelFlag cancelSignal) {
		Bitmap bmp = null;
		final Uri uri = smf.getUri();
		{
			InputStream in = null;
			try {
				final BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;

				in = smf.openStream();
				in = cancellableStream(in, cancelSignal);
				in = new NoMarkBufferedInputStream(in, 65536);

				BitmapFactory.decodeStream(in, null, opt);
				if (opt.outWidth > 0 && opt.outHeight > 0) {

					int rotation = 0;
					String scheme = uri.getScheme();
					// Exif is read from a path, so only JPEGs with a file scheme or no scheme are
					// checked.
					if (smf.getMimeType().equals("image/jpeg") && (scheme == null || scheme.equals("file"))) {
						try {
							final ExifInterface exif = new ExifInterface(uri.getPath());
							// Exif orientation values
							switch (exif.getAttributeInt("Orientation", 0)) {
								case 6:
									rotation = 90;
									break;
								case 3:
									rotation = 180;
									break;
								case 8:
									rotation = 270;
									break;
							}
							final byte[] thumb = exif.getThumbnail();
							if (thumb != null) {
								// decode the embedded Exif thumbnail instead of the full image
								in.close();
								in = new ByteArrayInputStream(thumb);
								// Marks position 0 so that reset() rewinds to the start of the
								// thumbnail rather than the full image; the second bounds decode
								// replaces outWidth and outHeight with the thumbnail's size.
								in.mark(thumb.length);
								AppUtils.logDebug("Got Exif thumbnail: " + uri.getPath());
								BitmapFactory.decodeStream(in, null, opt);
							}
						} catch (IOException e) {
							// no usable Exif data, decode the original image
						}
					}

					Point targetSize = new Point();
					computeTargetSize(app, opt, targetSize);
					opt.inJustDecodeBounds = false;

					try {
						// Fails once the bounds pass has read past the mark limit; the reopened
						// stream has no buffer and no mark.
						in.reset();
					} catch (Exception e) {
						// mark no longer valid, reopen the source
						in.close();
						in = smf.openStream();
						in = cancellableStream(in, cancelSignal);
					}

					opt.inSampleSize = 1;
					// Doubles the sample size while both halved sides still cover the target, up
					// to 8. For 4000x3000 and a 100x75 target it stops at 8, so the decode gives
					// about 500x375.
					while ((opt.outWidth / 2 >= targetSize.x) && (opt.outHeight / 2 >= targetSize.y) && (opt.inSampleSize < 8)) {
						opt.outWidth >>= 1;
						opt.outHeight >>= 1;
						opt.inSampleSize <<= 1;
					}

					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inDither = true;

					bmp = BitmapFactory.decodeStream(in, null, opt);

					if (bmp != null) {
						if (rotation != 0) {
							try {
								bmp = ImageUtils.rotateBitmap(bmp, rotation);

								// The target came from the unrotated size, so its sides are
								// swapped to match the turned bitmap.
								if (rotation == 90 || rotation == 270) {
									int x = targetSize.x;
									targetSize.x = targetSize.y;
									targetSize.y = x;
								}
							} catch (OutOfMemoryError e) {
								// keep the unrotated bitmap
							}
						}

						int w = bmp.getWidth();
						int h = bmp.getHeight();
						if (w > targetSize.x && h > targetSize.y)
							try {
								// Halves in steps while both sides stay above twice the target,
								// then does one final scale. Continuing with 500x375 and 100x75:
								// 250x188, then 125x94, then 100x75 exactly.
								while (targetSize.x < (w + 1) / 2 && targetSize.y < (h + 1) / 2) {
									w = (w + 1) / 2;
									h = (h + 1) / 2;
									bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
								}
								if (w != targetSize.x || h != targetSize.y) {
									bmp = Bitmap.createScaledBitmap(bmp, targetSize.x, targetSize.y, true);
								}
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							}
					}
				}

			} catch (OutOfMemoryError er) {
				AppUtils.logError("OutOfMemoryError: " + er.getMessage());
				bmp = null;
			} catch (Exception e) {
				AppUtils.logError("Opening image failed " + uri);
				bmp = null;
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}

		return bmp;
	}

	private static class NoMarkBufferedInputStream extends BufferedInputStream {

		NoMarkBufferedInputStream(InputStream in, int size) {
			super(in, size);
			// Sets the mark once at construction; markSupported() returning false keeps the stream
			// from reporting support for marks even though mark and reset still work.
			mark(size);
		}

		@Override
		public final void mark(int readLimit) {
			super.mark(readLimit);
		}

		@Override
		public boolean markSupported() {
			return false;
		}
	}
}
