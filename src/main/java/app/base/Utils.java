/*
 * Static helpers for decoding bytes to strings, parsing file names, recursive deletion, logging
 * under one tag and reading whole streams. Stream reads go through GrowableByteBuffer.readStream,
 * which fills a self-enlarging array. readBytes copies out exactly the bytes read, while
 * readStringLimited decodes straight from the internal array using its count.
 */
package app.base;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class Utils {

    private static final String LOG_TAG = "ProfiMail";


	public static String decodeBytesRange(byte[] bytes, int length, String charset) throws UnsupportedEncodingException {
		// A null charset means UTF-8; ISO-8859-1 and US-ASCII are decoded as Windows-1252, their
		// superset, so bytes 0x80 to 0x9F become printable characters instead of control codes.
		if (charset == null)
			charset = "UTF-8";
		else if (charset.equalsIgnoreCase("ISO-8859-1") || charset.equalsIgnoreCase("us-ascii"))
			charset = "Windows-1252";
		return new String(bytes, 0, length, charset);
	}

	public static String decodeBytes(byte[] bytes, String charset) throws UnsupportedEncodingException {
		return decodeBytesRange(bytes, bytes.length, charset);
	}

	public static void deleteRecursively(File dir, boolean deleteDir) {
		File[] files = dir.listFiles();
		// listFiles returns null when dir is not a directory or cannot be read, leaving nothing
		// inside to remove; subdirectories are always removed, and deleteDir only decides whether
		// dir itself goes.
		if (files != null)
			for (File file : files)
				if (file.isDirectory())
					deleteRecursively(file, true);
				else
					file.delete();
		if (deleteDir)
			dir.delete();
	}

	public static String getFileExtension(String filename) {
		if (filename == null) return null;

		int dotPos = filename.lastIndexOf('.');
		// No dot, or a dot only at position 0, gives no extension, so ".profile" returns null,
		// while "a.tar.gz" returns "gz".
		if (dotPos <= 0) return null;

		// A slash after the last dot means the dot belongs to a directory name, as in
		// "dir.d/file".
		if (filename.indexOf('/', dotPos) != -1) return null;

		return filename.substring(dotPos + 1);
	}

	public static String getLowerCaseFileExtension(String filename) {
		String ext = getFileExtension(filename);
		if (ext != null) ext = ext.toLowerCase(Locale.US);
		return ext;
	}

	public static String getLastPathSegment(String path) {
		// With no slash, lastIndexOf gives -1 and the whole path is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Readies a folder the user picked as a place to save into: it is made when missing. */
	public static void grantAccess(android.content.Context context, String path) {
		new File(path).mkdirs();
	}


	public static void logError(String id) { Log.e(LOG_TAG, id); }
	public static void logInfo(String id) { Log.i(LOG_TAG, id); }
	public static void logWarning(String id) { Log.w(LOG_TAG, id); }
	public static void logDebug(String id) { Log.d(LOG_TAG, id); }
	/** Prints one line straight to logcat; the sink under the app's fallback log stream. */
	public static void print(String line) { Log.i(LOG_TAG, line); }

	public static byte[] readBytes(InputStream in, int streamLength)
			throws IOException
	{
		GrowableByteBuffer buf = GrowableByteBuffer.readStream(in, streamLength);
		return buf.toByteArray();
	}

	public static String readString(InputStream in)
			throws IOException
	{
		return readStringLimited(in, -1, null);
	}

	public static String readStringLimited(InputStream in,
	                                       int streamLength, String charset)
			throws IOException
	{
		GrowableByteBuffer buf = GrowableByteBuffer.readStream(in, streamLength);
		return decodeBytesRange(GrowableByteBuffer.getBuffer(buf), GrowableByteBuffer.getCount(buf), charset);
	}

	public static void sleepQuietly(int time) {
		try {
			// An interrupt ends the sleep early and is swallowed; sleep clears the thread's
			// interrupt flag when it throws, so callers do not see it.
			Thread.sleep(time);
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Byte array that grows on demand; count is the number of valid bytes at the front, and the
	 * rest is spare capacity.
	 */
	public static class GrowableByteBuffer {
		private byte[] buffer;
		private int count;

		public GrowableByteBuffer(int initialCapacity) {
			buffer = new byte[initialCapacity];
		}

		static byte[] getBuffer(GrowableByteBuffer buf) {
			return buf.buffer;
		}

		static int getCount(GrowableByteBuffer buf) {
			return buf.count;
		}

		/**
		 * With limit -1 it starts at max(available, 4096) bytes and reads 4 KiB chunks until end
		 * of stream. Otherwise it sizes the array to max(limit, available), fills it until full or
		 * until end of stream, then probes one more byte. If that probe hits end of stream, the
		 * buffer is returned; any extra byte is appended and the rest is read in chunks. Example:
		 * limit 10 on a 12-byte stream reads 10 bytes, probes the 11th, grows to 20 and then reads
		 * the 12th.
		 */
		static GrowableByteBuffer readStream(InputStream st, int limit)
				throws IOException
		{
			GrowableByteBuffer byteBuf;
			int availBytes = st.available();

			if (limit == -1) {
				byteBuf = new GrowableByteBuffer(Math.max(availBytes, 0x1000));
			} else {
				// size for the larger of the expected length and what is available now
				if (availBytes > limit) {
					limit = availBytes;
				}

				byteBuf = new GrowableByteBuffer(limit);

				int bytesRead = 0;

				while (bytesRead < limit) {
					int readed = st.read(byteBuf.buffer, bytesRead, limit - bytesRead);

					if (readed == -1)
						break;

					bytesRead += readed;
				}
				byteBuf.setCount(bytesRead);

				if (bytesRead < limit) {
					logWarning("readStreamToString: buffer underflow");
				}

				int zz = st.read();
				if (zz == -1) {
					return byteBuf;
				}
				logWarning("readStreamToString: buffer overflow");
				byteBuf.writeByte(zz);
			}

			byte[] byteBuffer = new byte[0x1000];

			while ((availBytes = st.read(byteBuffer)) != -1) {
				byteBuf.writeBytes(byteBuffer, 0, availBytes);
			}

			return byteBuf;
		}

		private void grow(int bytesNeeded) {
			// Doubles capacity unless more is needed: from 10 with 11 needed it becomes 20, while
			// an empty array written one byte becomes exactly 1.
			byte[] newBuf = new byte[Math.max(buffer.length * 2, bytesNeeded)];

			System.arraycopy(buffer, 0, newBuf, 0, count);

			buffer = newBuf;
		}

		public void writeByte(int w) {
			int newcount = count + 1;
			if (newcount > buffer.length) {
				grow(newcount);
			}

			buffer[count] = (byte) w;
			count = newcount;
		}

		public void writeBytes(byte[] b, int off, int len) {
			if (off < 0 || off > b.length || len < 0 ||
					len + off < 0 || len + off > b.length) {
				throw new IndexOutOfBoundsException();
			}
			if (len == 0) {
				return;
			}
			int newcount = count + len;
			if (newcount > buffer.length) {
				grow(newcount);
			}
			System.arraycopy(b, off, buffer, count, len);
			count = newcount;
		}

		void setCount(int newCount) {
			if (newCount < 0 || newCount > buffer.length) {
				throw new IndexOutOfBoundsException();
			}

			this.count = newCount;
		}

		public byte[] toByteArray() {
			byte[] b = buffer;
			int length = b.length;
			// When the array is exactly full, it is returned itself rather than copied, so the
			// caller shares it with this buffer.
			if (length == count)
				return b;

			byte[] bytes = new byte[count];

			System.arraycopy(b, 0, bytes, 0, count);
			return bytes;
		}
	}
}
