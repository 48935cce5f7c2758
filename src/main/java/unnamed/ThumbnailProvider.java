package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.elnerel.PM.R;

import java.io.IOException;
import java.io.InputStream;

import app.base.MimeTypes;
import app.cert.ListItem;
import app.util.ImageUtils;

/**
 * Pictures for the attachment list: a scaled-down image of a downloaded picture, else an icon
 * for the kind of file.
 */
public class ThumbnailProvider {
	private final Context context;
	/** The longest side of a thumbnail, in pixels. */
	private final int size;

	public ThumbnailProvider(Context context) {
		this.context = context;
		size = (int) (96 * context.getResources().getDisplayMetrics().density);
	}

	/** Null when the content can't be read or isn't an image. opts, when given, is the decoding base. */
	public Bitmap getBitmap(ListItem.FileSource source, BitmapFactory.Options opts) {
		BitmapFactory.Options o = opts != null ? opts : new BitmapFactory.Options();
		try {
			o.inJustDecodeBounds = true;
			InputStream in = source.openStream();
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			if (o.outWidth <= 0 || o.outHeight <= 0) return null;
			// the largest power of two that keeps both sides at least the thumbnail size
			int sample = 1;
			while (o.outWidth / (sample * 2) >= size && o.outHeight / (sample * 2) >= size) sample *= 2;
			o.inJustDecodeBounds = false;
			o.inSampleSize = sample;
			in = source.openStream();
			Bitmap b = BitmapFactory.decodeStream(in, null, o);
			in.close();
			return b == null ? null : ImageUtils.scaleToFit(b, size, size);
		} catch (IOException e) {
			return null;
		}
	}

	public Drawable getDrawable(String fileName, String mimeType) {
		String type = mimeType != null ? mimeType : fileName != null ? MimeTypes.getMimeTypeFromFileName(fileName.toLowerCase()) : null;
		boolean image = "image".equals(MimeTypes.getMimeMainType(type));
		return ContextCompat.getDrawable(context, image ? R.drawable.ic_images : R.drawable.ic_attachment_file);
	}
}
