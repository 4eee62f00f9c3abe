/*
 * Owns one framework MediaSession and the compat token that wraps it together with an extra
 * binder. The constructor creates the session through the overridable createSession and then
 * builds the token, so subclasses can change how the session is made without touching the rest.
 * setCallback must run before key events are handled: it installs the callback and gives the
 * MediaKeyHandler the session reference and the KeyEventHandler it uses later. metadata and
 * playbackState stay null until something publishes them.
 */
package unnamed;

import android.content.Context;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Handler;
import android.os.RemoteCallbackList;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The media session: the framework MediaSession, its token and the last metadata and playback
 * state published on it.
 */
public class SessionImpl {

    public final MediaSession session;
    /**
     * Field initializers run before the constructor body, so the binder already exists when the
     * token is built.
     */
    public final ExtraBinder extraBinder = new ExtraBinder(this);
    public final MediaSessionCompat.Token token;
    // Controllers listening to state changes; the state is broadcast under `lock`.
    public final RemoteCallbackList<ControllerCallback> callbacks = new RemoteCallbackList<>();
    public final Object lock = new Object();
    public MediaMetadataCompat metadata;
    public PlaybackStateCompat playbackState;

    public SessionImpl(Context context) {
        // createSession is called from the base constructor, so a subclass override runs before
        // that subclass's own fields are set.
        session = createSession(context);
        token = new MediaSessionCompat.Token(session.getSessionToken(), extraBinder);
    }

    public MediaSession createSession(Context context) {
        return new MediaSession(context, Logger.TAG);
    }

    /**
     * Installs the handler's SessionCallback on the session, and points the handler at this
     * session with a KeyEventHandler on the given handler's looper.
     */
    public final void setCallback(MediaKeyHandler callback, Handler handler) {
        // The handler decides which thread the callbacks arrive on.
        session.setCallback(callback.sessionCallback, handler);
        synchronized (callback.lock) {
            // The reference is weak, so the key handler does not keep a released session alive.
            callback.sessionRef = new WeakReference(this);
            callback.keyEventHandler = new KeyEventHandler(callback, handler.getLooper());
        }
    }

    /**
     * Below API 28 the framework does not tell who is calling: the legacy controller name with
     * the calling process ids.
     */
    public ControllerInfo currentControllerInfo() {
        return new ControllerInfo("android.media.session.MediaController", Binder.getCallingPid(),
                Binder.getCallingUid());
    }

    /**
     * The session's extra binder carried in its token; cleared when the service releases the
     * session.
     */
    public static final class ExtraBinder extends Binder {
        public final AtomicReference<SessionImpl> sessionRef;

        public ExtraBinder(SessionImpl session) {
            sessionRef = new AtomicReference<>(session);
        }
    }
}
