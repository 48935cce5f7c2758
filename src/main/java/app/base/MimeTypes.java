/*
 * Maps between file extensions and MIME types by checking three sources in a fixed order: the
 * override map, then the platform MimeTypeMap, then types added through registerMimeType.
 * Registered types therefore only fill gaps the platform leaves. Also splits a MIME type into its
 * main type and subtype.
 */
package app.base;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class MimeTypes {
	private static final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
	private static final Map mimeOverrides = new HashMap();
	private static final Map extraMimeTypes = new HashMap();

	public static void registerMimeType(String ext, String mimeType) {
		extraMimeTypes.put(ext, mimeType);
	}

	/**
	 * Linear scan that returns the first key whose value equals the given one; HashMap iteration
	 * order decides which key wins when several extensions share a type.
	 */
	private static String findKeyByValue(Map map, String value) {
		Set set = map.entrySet();
		for (Object aSet : set) {
			Map.Entry me = (Map.Entry) aSet;
			if (((String) me.getValue()).equals(value))
				return (String) me.getKey();
		}
		return null;
	}

	public static String getExtensionFromMimeType(String mimeType) {
		if (mimeType != null) {
			String ext = findKeyByValue(mimeOverrides, mimeType);
			if (ext == null) ext = mimeTypeMap.getExtensionFromMimeType(mimeType);
			if (ext == null) ext = findKeyByValue(extraMimeTypes, mimeType);
			return ext;
		}
		return null;
	}

	public static String getMimeSubtype(String mimeType) {
		if (mimeType == null) return null;
		// Without a slash, indexOf gives -1, so the whole string comes back: "image/png" gives
		// "png", and "text" gives "text".
		return mimeType.substring(mimeType.indexOf('/') + 1);
	}

	public static String getMimeTypeFromExtension(String extension) {
		if (extension == null) return null;
		String mimetype = (String) mimeOverrides.get(extension);
		if (mimetype == null) {
			mimetype = mimeTypeMap.getMimeTypeFromExtension(extension);
			if (mimetype == null)
				mimetype = (String) extraMimeTypes.get(extension);
		}
		return mimetype;
	}

	public static String getMimeMainType(String mimeType) {
		if (mimeType == null) return null;

		int slashPos = mimeType.indexOf('/');
		if (slashPos == -1) return mimeType;
		return mimeType.substring(0, slashPos);
	}

	public static String getMimeTypeFromFileName(String lowerCaseFileName) {
		String ext = Utils.getFileExtension(lowerCaseFileName);
		// The extension is lowercased here whatever the parameter name says, so "Photo.JPG" is
		// looked up as "jpg".
		if (ext != null) ext = getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
		return ext;
	}
}
