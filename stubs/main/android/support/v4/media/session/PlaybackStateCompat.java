// Stands in for androidx.media's PlaybackStateCompat (android.support.v4.media.session): the
// state's fields, read directly by the app.
package android.support.v4.media.session;

import android.media.session.PlaybackState;
import android.os.Bundle;

import java.util.ArrayList;

public final class PlaybackStateCompat {

    public final int mState;
    public final long mPosition;             // ms
    public final long mBufferedPosition;     // ms
    public final float mSpeed;
    public final long mActions;
    public final int mErrorCode;
    public final CharSequence mErrorMessage;
    public final long mUpdateTime;           // elapsedRealtime
    public final ArrayList<CustomAction> mCustomActions;
    public final long mActiveItemId;         // active queue item id
    public final Bundle mExtras;
    public PlaybackState mStateFwk;          // framework copy, built once by its user

    public PlaybackStateCompat(int state, long position, long bufferedPosition, float speed, long actions,
            int errorCode, CharSequence errorMessage, long updateTime, ArrayList<CustomAction> customActions,
            long activeItemId, Bundle extras) {
        mState = state;
        mPosition = position;
        mBufferedPosition = bufferedPosition;
        mSpeed = speed;
        mActions = actions;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
        mUpdateTime = updateTime;
        // Keeps the given list, even null; androidx copies it into a new ArrayList.
        mCustomActions = customActions;
        mActiveItemId = activeItemId;
        mExtras = extras;
    }

    /**
     * Unchecked here; androidx's Builder rejects an empty action or name and a zero icon.
     */
    public static final class CustomAction {
        public String mAction;
        public CharSequence mName;
        public int mIcon;          // icon resource
        public Bundle mExtras;
    }
}
