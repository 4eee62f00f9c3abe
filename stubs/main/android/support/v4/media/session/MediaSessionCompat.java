// Stands in for androidx.media's MediaSessionCompat (android.support.v4.media.session): only its
// Token, which pairs the framework session token with the session's extra binder.
package android.support.v4.media.session;

import android.media.session.MediaSession;
import android.os.IBinder;

public final class MediaSessionCompat {

    public static final class Token {
        public final MediaSession.Token token;
        /**
         * Final here, unlike androidx, where it can be set later.
         */
        public final IBinder extraBinder;

        public Token(MediaSession.Token token, IBinder extraBinder) {
            this.token = token;
            this.extraBinder = extraBinder;
        }
    }
}
