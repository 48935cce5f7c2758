/*
 * Serves mail attachments to other apps through content URIs. buildUri encodes an attachment
 * either as a local file path, with its MIME type, under an "att" segment, or as two numeric ids.
 * resolve turns such a URI back into a LoadedAttachment: a FileAttachment pointing at the file, or
 * an open stream from Attachment.openAttachmentStream. getType and query only need metadata and
 * close that stream at once, while openAssetFile hands the data out. Insert, update and delete
 * change nothing.
 */
package com.elnerel.PM.Utils;

import app.util.ColumnIndexes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.elnerel.PM.CoreObjects.Attachment;
import com.elnerel.PM.CoreObjects.Attachment.LoadedAttachment;
import com.elnerel.PM.ProfiMailApp;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AttachmentProvider extends ContentProvider {
	/**
	 * Holds a local file instead of a stream; resolve sets only file and mimeType, so readers must
	 * use file and not stream.
	 */
	private static class FileAttachment extends LoadedAttachment {
		File file;
	}

	/**
	 * Example: type "image/png" with storage file "/d/a.png" gives ".../att/image-png/d/a.png",
	 * because the slash in the type would otherwise split the path.
	 */
	public static String buildUri(Attachment a) {
		// storage type 1: attachment is kept in a local file
		if (a.storage == 1) {
			String mt = a.mimeType;
			if (mt == null)
				mt = "";
			else
				mt = mt.replace('/', '-');
			return "content://com.selrevan.PM.attachment/att/" + mt + a.getStorageFile().toString();
		} else {
			return "content://com.selrevan.PM.attachment/" + a.getMessage().rowId + '/' + a.rowId;
		}
	}

	/**
	 * The first path segment selects the form: "att" for file URIs, otherwise a number followed by
	 * either an attachment number or "cid:" and a content id; any other shape throws
	 * FileNotFoundException.
	 */
	private LoadedAttachment resolve(Uri uri) throws FileNotFoundException {
		ProfiMailApp app = (ProfiMailApp)getContext().getApplicationContext();
		String path = uri.getPath();
		int idx = path.indexOf('/', 1);
		if (idx == -1)
			throw new FileNotFoundException();
		String t = path.substring(1, idx);
		path = path.substring(idx+1);
		if (t.equals("att")) {
			FileAttachment a = new FileAttachment();
			idx = path.indexOf('/');
			if (idx == -1)
				throw new FileNotFoundException();
			// substring keeps the slash, so "image-png/d/a.png" yields the absolute file
			// "/d/a.png" and the type "image-png".
			a.file = new File(path.substring(idx));
			t = path.substring(0, idx);
			// Only the first dash is turned back into a slash, so "application-x-foo" becomes
			// "application/x-foo"; an empty segment, as in "att//d/a.png", means no MIME type.
			if (!t.isEmpty())
				t = t.replaceFirst("-", "/");
			else
				t = null;
			a.mimeType = t;
			return a;
		}
		long accId;
		long aid = 0;
		String part = null;
		try {
			// Example: path "/12/34" gives 12 and attachment 34, while "/12/cid:xyz" leaves the
			// attachment id at 0 and passes "xyz" as the part.
			accId = Long.parseLong(t);
			if (path.startsWith("cid:"))
				part = path.substring(4);
			else
				aid = Long.parseLong(path);
		} catch (NumberFormatException e) {
			throw new FileNotFoundException();
		}
		LoadedAttachment a = Attachment.openAttachmentStream(app, aid, accId, part);
		// A missing stream is reported the same way as a malformed URI, so callers see
		// FileNotFoundException in both cases.
		if (a.stream == null)
			throw new FileNotFoundException();
		return a;
	}

	private static void closeStream(LoadedAttachment a) {
		if (a.stream != null) {
			try {
				a.stream.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Nothing is ever removed, so zero rows are reported.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		try {
			LoadedAttachment a = resolve(uri);
			// Only the MIME type is used here, so the stream opened by resolve is closed straight
			// away.
			closeStream(a);
			return a.mimeType;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		// This one fixed URI is served from the bundled silent.mp3 asset rather than from an
		// attachment.
		if (uri.toString().equals("content://com.selrevan.PM.attachment/***/silent.mp3")) {
			try {
				return getContext().getAssets().openFd("silent.mp3");
			} catch (IOException e) {
				throw new FileNotFoundException(e.getMessage());
			}
		}

		final LoadedAttachment a = resolve(uri);
		if (a instanceof FileAttachment) {
			File file = ((FileAttachment)a).file;
			// Local files are opened read-only whatever mode is requested, with length left
			// unknown.
			return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		}
		try {
			// stream the attachment through a pipe from a background thread
			final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
			// The thread takes over a.stream and closes it when copying ends, so the caller never
			// touches the stream after this point.
			Thread thread = new Thread(() -> {
				byte data[] = new byte[8192];
				ParcelFileDescriptor sideWrite = pipe[1];
				FileDescriptor outFd = sideWrite.getFileDescriptor();
				FileOutputStream fos = new FileOutputStream(outFd);
				InputStream is = a.stream;
				try {
					while (true) {
						int ln = is.read(data);
						if (ln < 0) break;
						fos.write(data, 0, ln);
					}
				} catch (IOException e) {
					e.printStackTrace();
					try {
						// The pipe is reliable, so this error reaches the reading side instead of
						// looking like a normal end of data.
						sideWrite.closeWithError(e.getMessage());
					} catch (IOException ignored) {
					}
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException ignored) {
						}
					}
					try {
						fos.close();
					} catch (IOException ignored) {
					}
					try {
						sideWrite.close();
					} catch (IOException ignored) {
					}
				}
			});
			thread.start();
			// The read end is returned at once while the copy runs on the thread; its length is
			// unknown.
			return new AssetFileDescriptor(pipe[0], 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		} catch (IOException e) {
			throw new FileNotFoundException("Unable to open " + uri);
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the base behaviour; attachment data is handed out by openAssetFile.
		return super.openFile(uri, mode);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		try {
			LoadedAttachment a = resolve(uri);
			closeStream(a);
			if (projection == null || projection.length == 0) {
				// An empty or missing projection asks for the name and size columns.
				projection = new String[] {MediaStore.MediaColumns.DISPLAY_NAME, OpenableColumns.SIZE};
			}
			MatrixCursor mc = new MatrixCursor(projection, 1);
			Object row[] = new Object[projection.length];

			String fileName;
			long size;
			String path;
			if (a instanceof FileAttachment) {
				File file = ((FileAttachment)a).file;
				fileName = file.getName();
				size = file.length();
				path = file.getAbsolutePath();
			} else {
				// Stored attachments have no file, so the name is the last URI segment, for
				// example "34" from "/12/34", and the size is -1.
				path = uri.getPath();
				int i = path.lastIndexOf('/');
				if (i != -1)
					fileName = path.substring(i+1);
				else
					fileName = "attachment";
				size = -1;
				path = null;
			}
			for (int col = 0; col < projection.length; ++col) {
				// Each requested column name is mapped to one of the five values below; any other
				// index gives null.
				switch (ColumnIndexes.getColumnIndex(projection[col], 0)) {
					case 0: row[col] = fileName; break;
					case 1: row[col] = size; break;
					case 2: row[col] = path; break;
					case 3: row[col] = uri.getLastPathSegment(); break;
					case 4: row[col] = 0; break;
					default: row[col] = null;
				}
			}
			mc.addRow(row);
			return mc;

		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		return 0;
	}
}
