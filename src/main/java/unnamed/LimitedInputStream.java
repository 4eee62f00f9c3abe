/*
 * Wraps a stream so reads stop after a byte budget. Both read forms lower `remaining` only by the
 * bytes actually delivered.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most `remaining` bytes of the wrapped stream, then reports the end.
 */
public final class LimitedInputStream extends FilterInputStream {
    public long remaining;

    public LimitedInputStream(InputStream in, long limit) {
        super(in);
        this.remaining = limit;
    }

    @Override
    public final int read() throws IOException {
        if (remaining <= 0) return -1;
        int b = in.read();
        // End of stream (-1) costs nothing from the budget.
        if (b >= 0) remaining--;
        return b;
    }

    @Override
    public final int read(byte[] buf, int off, int len) throws IOException {
        if (remaining <= 0) return -1;
        // Asks for no more than the budget: len 8192 with 100 left reads at most 100. The cast
        // cannot overflow, since the minimum is at most len.
        int n = in.read(buf, off, (int) Math.min(len, remaining));
        if (n > 0) remaining -= n;
        return n;
    }
}
