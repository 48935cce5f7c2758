package mail.imap;

import java.util.ArrayList;
import java.util.List;

/**
 * An IMAP sequence set of message numbers or UIDs, such as "1:5,7". UIDs are unsigned 32-bit
 * values held in an int, so numbers are compared as unsigned. The ranges keep the order in which
 * they were added or parsed, because the two sets of a COPYUID response pair up by position.
 */
public class SeqRange {
    /** {first, last} pairs, first <= last, unsigned values as longs */
    private final List<long[]> ranges = new ArrayList<>();

    public SeqRange() {
    }

    public SeqRange(int start, int end) {
        addRange(start & 0xffffffffL, end & 0xffffffffL);
    }

    /** Adds a number; a number already in the set is not added twice. */
    public void add(int n) {
        long v = n & 0xffffffffL;
        if (contains(n)) return;
        if (!ranges.isEmpty()) {
            long[] last = ranges.get(ranges.size() - 1);
            if (last[1] + 1 == v) {
                last[1] = v;
                return;
            }
        }
        ranges.add(new long[]{v, v});
    }

    private void addRange(long a, long b) {
        ranges.add(new long[]{Math.min(a, b), Math.max(a, b)});
    }

    public boolean isEmpty() {
        return ranges.isEmpty();
    }

    public boolean contains(int n) {
        long v = n & 0xffffffffL;
        for (long[] r : ranges)
            if (v >= r[0] && v <= r[1]) return true;
        return false;
    }

    /** How many numbers the set holds. */
    public int size() {
        long n = 0;
        for (long[] r : ranges) n += r[1] - r[0] + 1;
        return (int) n;
    }

    /** Every number of the set, range by range in order. */
    public int[] toArray() {
        int[] out = new int[size()];
        int i = 0;
        for (long[] r : ranges)
            for (long v = r[0]; v <= r[1]; v++) out[i++] = (int) v;
        return out;
    }

    /** The IMAP form, e.g. "1:5,7"; empty for an empty set. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (long[] r : ranges) {
            if (sb.length() > 0) sb.append(',');
            sb.append(r[0]);
            if (r[1] != r[0]) sb.append(':').append(r[1]);
        }
        return sb.toString();
    }

    /** Reads a set such as "304,319:320"; a range may be written high to low. */
    public static SeqRange parse(String s) throws NumberFormatException {
        SeqRange range = new SeqRange();
        for (String part : s.trim().split(",")) {
            int colon = part.indexOf(':');
            long a = Long.parseLong(colon < 0 ? part : part.substring(0, colon));
            long b = colon < 0 ? a : Long.parseLong(part.substring(colon + 1));
            if (a < 0 || b < 0 || a > 0xffffffffL || b > 0xffffffffL) throw new NumberFormatException(part);
            range.addRange(a, b);
        }
        return range;
    }
}
