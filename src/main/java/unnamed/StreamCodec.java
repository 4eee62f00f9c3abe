/*
 * Ties a body stream to its call's timeout so that both end together in release.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

/** A response body's stream on its connection, with the call's timeout (null when none). */
public final class StreamCodec {
    public final InputStream input;
    public final TimerTask callTimeout;

    public StreamCodec(InputStream input, TimerTask callTimeout) {
        this.input = input;
        this.callTimeout = callTimeout;
    }

    /** The call is over: its timeout stops, and closing the stream hands the connection back. */
    public final void release() {
        if (callTimeout != null) {
            // Cancelling first keeps the timeout from firing while the stream closes.
            callTimeout.cancel();
        }
        try {
            // A close failure is swallowed, so release never throws and can run from any close
            // path.
            input.close();
        } catch (IOException ignored) {
            // the connection is dropped instead of reused
        }
    }
}
