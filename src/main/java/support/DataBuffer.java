package support;

/**
 * A byte array with a start offset and a count of valid bytes; the buffer a fetched literal is
 * read into, and a growable line buffer.
 */
public class DataBuffer {
    private byte[] bytes;
    private int start;
    private int count;

    public DataBuffer(int capacity) {
        this(new byte[capacity], 0, 0);
    }

    public DataBuffer(byte[] bytes, int start, int count) {
        this.bytes = bytes;
        this.start = start;
        this.count = count;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getStart() {
        return start;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** Makes room for at least incr more bytes after the current array end, keeping the content. */
    public void grow(int incr) {
        byte[] n = new byte[bytes.length + incr];
        System.arraycopy(bytes, 0, n, 0, bytes.length);
        bytes = n;
    }
}
