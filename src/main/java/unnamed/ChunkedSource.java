/*
 * Reads a body from its codec in pieces of at most 8192 bytes and records when the codec reports
 * the end of input. endOfInput runs once, either on reaching that end or on an early close.
 */
package unnamed;

public final class ChunkedSource extends BodySource {
    public boolean finished;

    @Override
    public final long read(long byteCount, Buffer sink) {
        // After close, read calls Util.fail and returns 0 if that call returns.
        if (this.closed) {
            Util.fail("closed");
            return 0L;
        }
        if (this.finished) {
            return -1;
        }
        // Each read asks for at most 8192 bytes.
        long read = super.read(Math.min(byteCount, 8192L), sink);
        if (read != -1) {
            return read;
        }
        this.finished = true;
        this.endOfInput();
        return -1L;
    }

    @Override
    public final void close() {
        if (this.closed) {
            return;
        }
        if (!this.finished) {
            this.endOfInput();
        }
        this.closed = true;
    }

    public ChunkedSource(StreamCodec codec) {
        super(codec);
    }
}
