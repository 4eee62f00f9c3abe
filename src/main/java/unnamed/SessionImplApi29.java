/*
 * Overrides only how the session is created; everything else comes from SessionImpl through
 * SessionImplApi28.
 */
package unnamed;

import android.content.Context;
import android.media.session.MediaSession;

/**
 * From API 29 the session is created with the session-info form of the constructor.
 */
public final class SessionImplApi29 extends SessionImplApi28 {

    public SessionImplApi29(Context context) {
        super(context);
    }

    @Override
    public MediaSession createSession(Context context) {
        // The third argument is the session info Bundle, and null means none. This runs during the
        // base constructor.
        return new MediaSession(context, Logger.TAG, null);
    }
}
