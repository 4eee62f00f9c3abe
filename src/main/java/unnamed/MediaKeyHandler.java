/*
 * Handles media-button intents itself below API 27, turning the headset and play/pause key into
 * single- and double-press actions. A first press sets waitingDoubleTap and posts message 1,
 * carrying the controller info, after the double-tap timeout. A second press inside that window
 * cancels the message and skips to next. A repeat press or any other key settles the pending press
 * at once as play or pause. Subclasses override the empty on* hooks, and sessionRef and
 * keyEventHandler are read together under lock.
 */
package unnamed;

import android.content.Intent;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;

public abstract class MediaKeyHandler {

    public final SessionCallback sessionCallback = new SessionCallback(this);
    public final Object lock = new Object();
    public WeakReference sessionRef = new WeakReference(null);
    public KeyEventHandler keyEventHandler;
    public boolean waitingDoubleTap;

    public void onPause() {}

    public void onPlay() {}

    public void onSkipToNext() {}

    public void onFastForward() {}

    public void onSkipToPrevious() {}

    /**
     * Does nothing unless a first press is pending. Otherwise it clears the flag, drops message 1
     * and toggles playback from the session state: a PLAYING state with actions 0x200 gives
     * canPause and calls onPause, while a paused state with actions 0x4 calls onPlay.
     */
    public final void settlePendingPress(SessionImpl session, Handler handler) {
        if (!waitingDoubleTap) {
            return;
        }
        waitingDoubleTap = false;
        handler.removeMessages(1);
        PlaybackStateCompat state = session.playbackState;
        long actions = state == null ? 0L : state.mActions;
        // A null state means no actions and not playing.
        boolean isPlaying = state != null && state.mState == PlaybackState.STATE_PLAYING;
        // play/pause (0x200) together with play (0x4) or pause (0x2)
        boolean canPlay = (actions & 0x204L) != 0;
        boolean canPause = (actions & 0x202L) != 0;

        // If the needed action is not allowed, nothing is called.
        if (isPlaying && canPause) {
            onPause();
        } else if (!isPlaying && canPlay) {
            onPlay();
        }
    }

    public boolean onMediaButtonEvent(Intent intent) {
        SessionImpl session;
        Handler handler;
        // On API 27 and later the method returns false without handling the event.
        if (Build.VERSION.SDK_INT < 27) {
            synchronized (lock) {
                session = (SessionImpl) sessionRef.get();
                handler = this.keyEventHandler;
            }
            // With no live session or no handler the event is not consumed.
            if (session == null || handler == null) {
                return false;
            }

            KeyEvent event = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            // Key-up events fall through to return false.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                ControllerInfo controls = session.currentControllerInfo();
                int keyCode = event.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    if (event.getRepeatCount() == 0) {
                        // A second press within the double-tap timeout cancels the pending
                        // message. onSkipToNext then runs only if skip to next is allowed.
                        if (waitingDoubleTap) {
                            handler.removeMessages(1);
                            waitingDoubleTap = false;
                            PlaybackStateCompat state = session.playbackState;
                            long actions = state == null ? 0L : state.mActions;
                            if ((actions & PlaybackState.ACTION_SKIP_TO_NEXT) != 0) {
                                onSkipToNext();
                            }
                        } else {
                            waitingDoubleTap = true;
                            handler.sendMessageDelayed(handler.obtainMessage(1, controls), ViewConfiguration.getDoubleTapTimeout());
                        }
                    } else {
                        // A held key (repeat count above 0) settles the pending first press as
                        // play or pause.
                        settlePendingPress(session, handler);
                    }
                    return true;
                }
                // Other keys first settle any pending press, then return false so they are not
                // consumed.
                settlePendingPress(session, handler);
            }
        }
        return false;
    }
}
