/*
 * Wraps a stream so that at most lengthLimit bytes can be read or skipped through it; every read,
 * skip and available call is clipped to the bytes still remaining.
 */
package app.base;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterInputStream {
	private long remaining;

	public LimitedInputStream(InputStream in, long lengthLimit) {
		super(in);
		remaining = lengthLimit;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(Math.min(remaining, n));
		if (skipped > 0) remaining -= skipped;
		return skipped;
	}

	@Override
	public int available() throws IOException {
		return (int) Math.min(remaining, super.available());
	}

	@Override
	public int read() throws IOException {
		if (remaining == 0) return -1;
		int c = super.read();
		if (c != -1) --remaining;
		return c;
	}

	@Override
	public int read(byte[] b, int offset, int len) throws IOException {
		if (remaining <= 0) return -1;
		len = (int) Math.min(remaining, len);
		len = super.read(b, offset, len);
		// Reaching the end of the underlying stream before the limit zeroes the count, so later
		// reads return -1 at once.
		if (len == -1) {
			remaining = 0;
		} else {
			remaining -= len;
		}
		return len;
	}
}
