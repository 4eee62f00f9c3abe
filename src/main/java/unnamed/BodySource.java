/*
 * Adapts a StreamCodec's input to pull reads. read fills a Buffer with at most the requested
 * bytes, and inputStream wraps that as a standard InputStream that refills its own Buffer only
 * when it runs empty. Subclasses decide how close behaves.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Reads a response body from its codec. A read error comes out as an UncheckedIOException. */
public abstract class BodySource implements Closeable {
    public final StreamCodec codec;
    public boolean closed;

    public BodySource(StreamCodec codec) {
        this.codec = codec;
    }

    /** Reads at most byteCount bytes into sink: the count, or -1 at the end of the body. */
    public long read(long byteCount, Buffer sink) {
        try {
            return sink.readFrom(codec.input, (int) byteCount);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Closing does not throw. */
    @Override
    public abstract void close();

    /** The whole body was read or is dropped: the connection is released. */
    public final void endOfInput() {
        codec.release();
    }

    /** The body as a stream; closing it closes this source. */
    public final InputStream inputStream() {
        Buffer buffer = new Buffer();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                // Masking with 0xff turns a byte such as -1 into 255, so data is never mistaken
                // for the end.
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    // The source is read only when the buffer is empty, and asked for len bytes,
                    // so one call moves at most len bytes.
                    if (buffer.size() == 0 && BodySource.this.read(len, buffer) == -1) {
                        return -1;
                    }
                } catch (UncheckedIOException e) {
                    // Unwraps the IOException that read wrapped, as InputStream callers expect.
                    throw e.getCause();
                }
                return buffer.take(b, off, len);
            }

            @Override
            public void close() {
                BodySource.this.close();
            }
        };
    }
}
