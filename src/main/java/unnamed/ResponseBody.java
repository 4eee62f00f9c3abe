/*
 * Holds the declared length and the chunked source of a response body, and can read the whole body
 * as UTF-8 text.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResponseBody {
    public final long contentLength;
    public final ChunkedSource source;

    public ResponseBody(long contentLength, ChunkedSource source) {
        this.contentLength = contentLength;
        this.source = source;
    }

    /** From Content-Length; -1 when unknown. */
    public final long contentLength() {
        return contentLength;
    }

    public final ChunkedSource source() {
        return source;
    }

    /** The whole body as UTF-8 text. */
    public final String string() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the stream even when a read throws.
        try (InputStream in = source.inputStream()) {
            // Uses an 8 KB buffer and copies until read returns -1, so an empty body gives an
            // empty string.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
        // Decoding happens only once every byte is in, so a multi-byte character split across two
        // reads stays whole.
        return out.toString("UTF-8");
    }
}
