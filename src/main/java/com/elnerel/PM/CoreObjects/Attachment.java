/*
 * Represents one attachment row of a message together with the bytes behind it. Those bytes live
 * in a file under the app's attachments directory (storage 1), in the row's data column (storage
 * 2), or nowhere yet (storage 0). Readers go through openInputStream or the static
 * openAttachmentStream, and both pick the source from storage. Inserts and copies go through
 * saveValues, which writes a new row and sets rowId; only after that can the file path, which
 * embeds rowId, be resolved. Thumbnails sit in their own column, and AttachmentListItem with its
 * view holder shows an attachment in a list.
 */
package com.elnerel.PM.CoreObjects;

import app.base.MimeTypes;
import app.base.Utils;
import app.cert.ListItem;
import app.util.AppUtils;
import app.util.ImageUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnerel.PM.Fragment.MarkingEntryList;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;
import com.elnerel.PM.Utils.AttachmentProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

public class Attachment extends DbObject {
	/** The columns Message2.getAttachments reads, in this order. */
	public static final String[] COLUMNS = {"_id", "flags", "fileName", "mimeType", "size", "contentId", "storage", "partId"};
	public int flags;
	public int partId;
	public String fileName;
	public String mimeType;
	protected int size;
	public String contentId;  // for inline attachments
	/**
	 * 0 means not downloaded, 1 means held in the file getStorageFile names, and 2 means held in
	 * the row's data column; toString, the readers and getUri all branch on these values.
	 */
	public byte storage;
	/**
	 * Supplies getApp and so the database; saveValues also writes its rowId as msgId, so it must
	 * be set before any insert.
	 */
	private Message2 message;

	public Attachment(Message2 parent) {
		message = parent;
	}

	public Message2 getMessage() { return message; }
	
	@Override
	protected SQLiteDatabase getDatabase() {
		return getApp().getDatabase();
	}

	@Override
	protected String getTableName() {
		return "attachments";
	}

	/**
	 * The source is picked from storage. A null blob reads as an empty stream, while a storage-2
	 * row that is no longer found, or any storage other than 1 and 2, ends in
	 * FileNotFoundException.
	 */
	public InputStream openInputStream() throws IOException {
		if (storage == 1)
			return new FileInputStream(getStorageFile());
		if (storage == 2) {
			Cursor c = getDatabase().query(getTableName(), new String[] { "data" }, BaseColumns._ID + "=" + rowId, null, null, null, null, "1");
			try {
				if (c.moveToFirst()) {
					byte[] data = c.getBlob(0);
					if (data == null) data = new byte[0];
					return new ByteArrayInputStream(data);
				}
			} finally {
				c.close();
			}
		}
		throw new FileNotFoundException("Not downloaded");
	}

	/**
	 * Writes the field as stored, including a negated value or the unknown marker, not the value
	 * getSize reports.
	 */
	public void updateSize() {
		setInt("size", size);
	}	  

	/**
	 * The file is deleted while storage is still 1, because getStorageFile returns null for any
	 * other value. The row then loses its data and thumbnail blobs, and the field is set to match
	 * the column.
	 */
	public void resetToNotDownloaded() {
		deleteFile();
		ContentValues cv = new ContentValues();
		cv.put("storage", (byte)0);
		cv.putNull("data");
		cv.putNull("thumbnail");
		update2(cv);
		storage = 0;
	}

	/**
	 * Builds a new row for newM from src's fields. The data and thumbnail blobs are read from
	 * src's row when src keeps its bytes there, or is an image for which isSaved holds, and they
	 * go into the same insert. The file path can only be computed after saveValues assigns
	 * res.rowId. File-stored bytes are then either re-encoded through writer or copied raw. The
	 * size column is rewritten only when the written length differs from getSize; for example, a
	 * 500000-byte photo re-encoded to 120000 bytes gets its size updated.
	 */
	public static Attachment copyAttachment(Message2 newM, Attachment src, JpegFileWriter writer) throws IOException {
		Attachment res = new Attachment(newM);
		res.partId = src.partId;
		res.fileName = src.fileName;
		res.mimeType = src.mimeType;
		res.size = src.size;
		res.contentId = src.contentId;
		res.storage = src.storage;

		ContentValues cv = new ContentValues();
		boolean isImage = "image".equals(MimeTypes.getMimeMainType(src.mimeType));
		if (src.storage == 2 || (isImage && src.isSaved())) {
			String columns[] = { "data", "thumbnail" };
			String selection = BaseColumns._ID + "=?";
			String selectionArgs[] = { String.valueOf(src.rowId) };

			Cursor c = src.getDatabase().query(src.getTableName(), columns, selection, selectionArgs, null, null, null, "1");
			if (c.moveToFirst()) {
				cv.put("data", c.getBlob(0));
				cv.put("thumbnail", c.getBlob(1));
			}
			c.close();
		}
		res.saveValues(cv);

		if (src.storage == 1) {
			File newF = res.getStorageFile();
			long sz;

			if (writer != null)
				sz = writer.writeTo(src, newF);
			else {
				try (InputStream in = src.openInputStream(); FileOutputStream os = new FileOutputStream(newF)) {
					sz = AppUtils.copyStream(in, os);
				}
			}

			if (res.getSize() != sz) {
				res.setSize((int) sz);
				res.updateSize();
			}
		}

		return res;
	}

	/**
	 * Keeps the image bytes in the data column (storage 2), so no file is created; size is taken
	 * from image.length rather than from the loaded bytes.
	 */
	public static Attachment createFromSignatureImage(Message2 newM, Signature.SignatureImage image) {
		Attachment res = new Attachment(newM);
		res.size = image.length;
		res.contentId = image.contentId;
		res.mimeType = image.mimeType;
		res.storage = 2;

		ContentValues cv = new ContentValues();
		cv.put("data", image.loadData());
		res.saveValues(cv);
		return res;
	}

	@Override
	public void delete2() {
		deleteFile();
		super.delete2();
	}
	
	public void deleteFile() {
		File f = getStorageFile();
		if (f != null)
			f.delete();
	}

	/**
	 * Re-encodes an image as a JPEG scaled to scalePercent, using ImageLoader's decode, which
	 * reads through openStream. Because source and written are instance fields set by writeTo,
	 * openStream only works during a writeTo call, and one instance serves one write at a time.
	 */
	public static class JpegFileWriter extends ImageUtils.ImageLoader {
		private final int scalePercent;
		private Attachment source;
		private long written;

		public JpegFileWriter(int scalePercent /* 0..100 */) {
			this.scalePercent = scalePercent;
		}

		@Override
		protected int getMaxDimensions() {
			// Packs both limits into one int, with the scaled width in the low 16 bits and the
			// scaled height shifted above it; scalePercent 50 on a 4000x3000 image gives 2000 |
			// 1500<<16.
			return (width*scalePercent/100) | (height*scalePercent/100)<<16;
		}

		@Override
		protected InputStream openStream() throws IOException {
			return source.openInputStream();
		}

		public long writeTo(Attachment a, File newName) throws IOException {
			source = a;
			written = 0;
			decode(false, true);

			FileOutputStream os = new FileOutputStream(newName);
			// The anonymous stream only counts bytes on their way to os. Overriding the array
			// write passes blocks straight through, whereas FilterOutputStream's default would
			// split them into single-byte writes.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FilterOutputStream(os) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					written += len;
				}

				@Override
				public void write(int b) throws IOException {
					out.write(b);
					written++;
				}
			});
			// Closing os ends the JPEG file. recycle frees the decoded pixels, so the bitmap field
			// must not be drawn after this.
			os.close();
			bitmap.recycle();

			// EXIF tags are copied from the source file to the new one; a source that is not
			// file-stored yields null here and the copy is skipped.
			File oldFile = a.getStorageFile();
			if (oldFile != null)
				ImageUtils.copyExifTags(oldFile.toString(), newName.toString());

			return written;
		}

	}

	@Override
	public String toString() {
		String s = fileName;
		s += ", size: " + getSize();
		switch (storage) {
			case 0: s += " [not downloaded]"; break;
			case 1: s += " [in file]"; break;
			case 2: s += " [in data]"; break;
			default: break;
		}
		return s;
	}

	public ProfiMailApp getApp() { return message.getApp(); }

	public int getRawSize() { return size; }

	// Size may be stored negated; Integer.MIN_VALUE marks an unknown size.
	public int getSize() {
		if (size == Integer.MIN_VALUE) return -1;
		// For example, a stored -2048 reports 2048; getRawSize keeps the sign.
		return Math.abs(size);
	}
	public void setSize(int sz) {
		this.size = sz;
	}

	/**
	 * getSize still reports sz; only the raw field, and the column written by saveValues or
	 * updateSize, carry the minus sign.
	 */
	public void setNegatedSize(int sz) {
		this.size = -sz;
	}

	public void setUnknownSize() {
		this.size = Integer.MIN_VALUE;
	}

	/**
	 * Only file-stored attachments have a path. Attachments with a content id are placed in the
	 * directory getAttachmentsDir(true) returns.
	 */
	public File getStorageFile() {
		if (storage != 1) return null;
		return getFile(getApp(), rowId, fileName, hasContentId());
	}

	/**
	 * Inline files are named by row id alone. Others get '_' plus the file name, with slash,
	 * backslash, ?, *, colon, double quote, < and > each replaced by '_'; for example, row 42
	 * named a:b.txt becomes 42_a_b.txt. The name is appended to dir with no separator added, and a
	 * null dir yields null.
	 */
	public static File getFile(ProfiMailApp app, long rowId, String fileName, boolean isInline) {
		String dir = app.getAttachmentsDir(isInline);
		if (dir == null) return null;

		String name = String.valueOf(rowId);
		if (fileName != null && !isInline) {
			fileName = fileName.replaceAll("[/\\\\\\?\\*:\"<>]", "_");
			name += '_' + fileName;
		}

		return new File(dir + name);
	}

	public Uri getUri() {
		// Any storage other than 1 or 2, including 0, throws here.
		if (storage != 1 && storage != 2) throw new IllegalStateException("Attachment is not downloaded");

		return Uri.parse(AttachmentProvider.buildUri(this));
	}

	public boolean isDownloaded() {
		return storage != 0;
	}

	public boolean isImage() {
		return "image".equals(MimeTypes.getMimeMainType(getMimeType()));
	}

	/**
	 * A type derived from the file name wins over the stored mimeType. Otherwise the stored type
	 * is used, unless it is null or application/octet-stream; in that case a non-empty lower-case
	 * extension becomes application/<ext>, as in report.xyz giving application/xyz when the name
	 * maps to no type. With no extension, the stored value, possibly null, is returned.
	 */
	public String getMimeType() {
		String type = MimeTypes.getMimeTypeFromFileName(fileName);
		if (type == null) {
			type = mimeType;
			if (type == null || "application/octet-stream".equals(type)) {
				String ext = Utils.getLowerCaseFileExtension(fileName);
				if (!TextUtils.isEmpty(ext))
					type = "application/" + ext;
			}
		}
		return type;
	}

	/**
	 * Unlike COLUMNS, this has no flags column.
	 */
	public static final String LIST_PROJECTION[] = { BaseColumns._ID, "partId", "fileName", "mimeType", "size", "contentId", "storage" };
	/**
	 * The order is fixed, because openAttachmentStream reads these columns by index 0 to 5.
	 */
	private static final String DATA_PROJECTION[] = { BaseColumns._ID, "storage", "mimeType", "fileName", "data", "contentId" };
	/**
	 * stream stays null and length stays 0 when no row matches, when the row holds no data, or
	 * when its file is missing.
	 */
	public static class LoadedAttachment {
		public long attachmentId;
		public String mimeType;
		public InputStream stream;
		public long length;
	}

	/**
	 * Shows the size, the thumbnail or a fallback icon, and the check state, and dims items that
	 * are not downloaded.
	 */
	private static class AttachmentViewHolder extends ListItem.ViewHolder {
		private final TextView sizeView;
		private final View divider;

		AttachmentViewHolder(ViewGroup listView) {
			super(listView);
			sizeView = listView.findViewById(R.id.size);
			divider =  listView.findViewById(R.id.divider);
			contentView = null;
		}

		@Override
		public void bind(ListItem li) {
			// The cast fails for any ListItem that is not an AttachmentListItem.
			bind((Attachment.AttachmentListItem) li);
		}

		public void bind(Attachment.AttachmentListItem li) {
			Attachment a = li.getValue();

			super.bind(li);

			checkBox.setChecked(li.checked);

			String s = AppUtils.formatShortSize(getContext2(), a.getSize());

			sizeView.setText(s);

			if (li.thumbnail != null) iconView.setImageDrawable(li.thumbnail);
			else iconView.setImageResource(2131165432);

			// A not-downloaded item shows at half opacity with its divider visible; a downloaded
			// one is opaque with the divider gone.
			float alpha = a.isDownloaded() ? 1F : 0.5F;
			itemView.setAlpha(alpha);
			divider.setVisibility(a.isDownloaded() ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * As an inner class, each item is bound to the Attachment that created it, returned by
	 * getValue, and file access is delegated to that Attachment. checked backs the marking state,
	 * and thumbnail is set from outside for the view holder to draw.
	 */
	public class AttachmentListItem extends ListItem implements MarkingEntryList.Markable, ListItem.FileSource {
		private Drawable thumbnail;
		private boolean checked;

		@Override
		public Attachment getValue() {
			return Attachment.this;
		}

		@Override
		public byte getTypeCode() {
			return 0;
		}

		@Override
		protected BackgroundTask getProgressInfo() {
			// Progress is shown only when the attachment itself is a TaskQueue; in that case the
			// queue's current task is returned, otherwise null.
			Attachment a = Attachment.this;
			if (a instanceof BackgroundTask.TaskQueue)
				return ((BackgroundTask.TaskQueue) a).getCurrent();
			return null;
		}

		@Override
		public AttachmentViewHolder createViewHolder(ViewGroup listView) {
			return new AttachmentViewHolder(listView);
		}

		@Override
		public CharSequence getTitle() {
			return Attachment.this.fileName;
		}

		@Override
		public int getViewType() {
			return 2131492962;
		}

		@Override
		public Uri getUri() {
			return getValue().getUri();
		}

		@Override
		public String getFileName() {
			return getValue().fileName;
		}

		@Override
		public InputStream openStream() throws IOException {
			return getValue().openInputStream();
		}

		@Override
		public String getMimeType() {
			return getValue().getMimeType();
		}

		@Override
		public boolean isMarked() {
			return checked;
		}

		@Override
		public void setMarked(boolean b) {
			this.checked = b;
		}

		public void setThumbnail(Drawable thumbnail) {
			this.thumbnail = thumbnail;
		}
	}

	/**
	 * rowId 0 means no row has been inserted yet, so no query is run. The blob is decoded as
	 * RGB_565 with dithering, using two bytes per pixel instead of ARGB_8888's four; a null column
	 * or an undecodable blob returns null.
	 */
	public Bitmap loadThumbnail() {
		if (rowId == 0) return null;

		Cursor c = getDatabase().query(getTableName(), new String[] { "thumbnail" }, BaseColumns._ID + "=" + rowId, null, null, null, null, "1");
		Bitmap retVal = null;
		try {
			if (c.moveToFirst()) {
				byte[] data = c.getBlob(0);
				if (data != null) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					opts.inDither = true;
					retVal = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, opts);
				}
			}
		} finally {
			c.close();
		}
		return retVal;
	}
	
	public void clearThumbnail() {
		setNull("thumbnail");
	}
	
	/**
	 * JPEG is used when the attachment's own subtype is jpeg, and PNG otherwise, at quality 80,
	 * which PNG ignores. The buffer is presized to 3 bytes per pixel, so 120x90 gives 32400. A
	 * null thumbnail stores an empty array rather than SQL NULL. Any exception is printed and not
	 * rethrown.
	 */
	public void saveThumbnail(Bitmap thumbnail) {
		boolean jpeg = "jpeg".equals(MimeTypes.getMimeSubtype(getMimeType()));

		try {
			ByteArrayOutputStream bos = null;
			if (thumbnail != null) {
				bos = new ByteArrayOutputStream(thumbnail.getWidth() * thumbnail.getHeight() * 3);
				thumbnail.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 80, bos);
				bos.close();
			}
			setBytes("thumbnail", bos != null ? bos.toByteArray() : new byte[0]);
		} catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * Moves the attachment to m: both the parent field and this row's msgId column change.
	 */
	public void setMessage(Message2 m) {
		message = m;
		setLong("msgId", m.rowId);
	}

	public final void insertEmpty() {
		saveValues(new ContentValues());
	}

	/**
	 * Always inserts a new row, never updates, and stores the id SQLite returns in rowId, which is
	 * -1 if the insert fails. Null strings are left out of the insert, and size goes in raw.
	 */
	private void saveValues(ContentValues cv) {
		cv.put("msgId", message.rowId);
		if (fileName != null)
			cv.put("fileName", fileName);
		if (mimeType != null)
			cv.put("mimeType", mimeType);
		cv.put("size", size);
		if (contentId != null)
			cv.put("contentId", contentId);
		cv.put("storage", storage);
		cv.put("partId", partId);
		rowId = getDatabase().insert(getTableName(), null, cv);
	}

	public boolean hasContentId() {
		return contentId != null;
	}

	/** An inline part: one the HTML body shows through its content id. */
	public boolean isInline() {
		return hasContentId();
	}

	/** Stores a copy of this attachment, file or data included, as one of target's. */
	public Attachment copyTo(Message2 target) {
		// No writer is passed, so a stored file is copied byte for byte; an IOException comes out
		// unchecked.
		try {
			return copyAttachment(target, this, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Only the in-memory storage field is reset; no column is written here.
	 */
	public void verifyFile() {
		if (storage == 1) {
			File f = getStorageFile();
			if (f == null || !f.exists()) {
				AppUtils.logError("Attachment " + rowId + ": can't find external file, reseting to non-downloaded");
				storage = 0;
			}
		}
	}
	
	/**
	 * The old path must be read before fileName changes, because the path embeds the name. For
	 * inline attachments both paths are the same, since the name does not enter them.
	 */
	public void rename(String newName) {
		File old = getStorageFile();
		fileName = newName;
		setString("fileName", newName);
		if (old != null) old.renameTo(getStorageFile());
	}

	/**
	 * A nonzero attachmentId selects the row by id. Zero selects by contentId within msgId, taking
	 * the first match. The caller gets an open stream and must close it.
	 */
	public static LoadedAttachment openAttachmentStream(ProfiMailApp app, long attachmentId, long msgId, String contentId) {
		SQLiteDatabase db = app.getDatabase();

		String selection = attachmentId != 0 ? BaseColumns._ID + "=?" : "contentId=? AND msgId=?";
		String selectionArgs[] = attachmentId != 0
			? new String[] { String.valueOf(attachmentId) }
			: new String[] { contentId, String.valueOf(msgId) };

		Cursor c = db.query("attachments", DATA_PROJECTION, selection, selectionArgs, null, null, null, "1");

		LoadedAttachment retVal = new LoadedAttachment();
		try {
			if (c.moveToFirst()) {
				retVal.attachmentId = c.getLong(0);

				int storage = c.getInt(1);
				retVal.mimeType = c.getString(2);
				String fileName = c.getString(3);
				byte[] data = c.getBlob(4);

				if (storage == 2) {
					if (data == null) data = new byte[0];
					retVal.stream = new ByteArrayInputStream(data);
					retVal.length = data.length;
				} else if (storage == 1) {
					// A non-null contentId column picks the inline directory, the same way
					// getStorageFile uses hasContentId.
					File file = getFile(app, retVal.attachmentId, fileName, c.getString(5) != null);
					if (file.exists()) {
						try {
							retVal.stream = new FileInputStream(file);
							retVal.length = file.length();
						} catch (FileNotFoundException e) { e.printStackTrace(); }
					}
				}
			}
		} finally {
			c.close();
		}

		return retVal;
	}

	/**
	 * A plain ArrayList under its own name; it adds no behaviour.
	 */
	public static class AttachmentList extends ArrayList<Attachment> {
		public AttachmentList() {}
		public AttachmentList(int capacity) { super(capacity); }
		public AttachmentList(Collection<? extends Attachment> c) { super(c); }
	}

}
