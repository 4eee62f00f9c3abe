/*
 * A growable byte queue: readFrom appends from a stream, take removes from the front, and the used
 * window slides forward until it empties.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Bytes read from a stream and not yet taken: data[start..end). Grows as needed. */
public final class Buffer {
    public byte[] data = new byte[8192];
    public int start;
    public int end;

    public final int size() {
        return end - start;
    }

    /** Reads at most byteCount bytes from in onto the end; the count, or -1 at the stream's end. */
    public final int readFrom(InputStream in, int byteCount) throws IOException {
        // An empty buffer rewinds to 0, so the whole array is free again without copying.
        if (start == end) {
            start = 0;
            end = 0;
        }
        if (data.length - end < byteCount) {
            // Example: data of 8192 with start 8000, end 8100 and byteCount 8192 gives a new array
            // of max(8192, 100 + 8192) = 8292, with the 100 pending bytes copied to 0.
            byte[] grown = new byte[Math.max(data.length, size() + byteCount)];
            System.arraycopy(data, start, grown, 0, size());
            end = size();
            start = 0;
            data = grown;
        }
        int n = in.read(data, end, byteCount);
        if (n > 0) {
            end += n;
        }
        return n;
    }

    /** Moves up to len bytes from the front into b; the count moved. */
    public final int take(byte[] b, int off, int len) {
        int n = Math.min(len, size());
        System.arraycopy(data, start, b, off, n);
        start += n;
        return n;
    }
}
