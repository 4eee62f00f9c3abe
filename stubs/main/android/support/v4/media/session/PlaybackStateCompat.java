// Stands in for androidx.media's PlaybackStateCompat (android.support.v4.media.session), with the
// field names the shrinker gave it.
package android.support.v4.media.session;

import android.media.session.PlaybackState;
import android.os.Bundle;

import java.util.ArrayList;

public final class PlaybackStateCompat {

    public final int a;              // state
    public final long b;             // position (ms)
    public final long c;             // buffered position (ms)
    public final float d;            // speed
    public final long e;             // actions
    public final int f;              // error code
    public final CharSequence g;     // error message
    public final long h;             // update time (elapsedRealtime)
    public final ArrayList<CustomAction> i;
    public final long j;             // active queue item id
    public final Bundle k;           // extras
    public PlaybackState l;          // framework copy, built once by its user

    public PlaybackStateCompat(int state, long position, long bufferedPosition, float speed, long actions,
            int errorCode, CharSequence errorMessage, long updateTime, ArrayList<CustomAction> customActions,
            long activeItemId, Bundle extras) {
        a = state;
        b = position;
        c = bufferedPosition;
        d = speed;
        e = actions;
        f = errorCode;
        g = errorMessage;
        h = updateTime;
        i = customActions;
        j = activeItemId;
        k = extras;
    }

    public static final class CustomAction {
        public String a;           // action
        public CharSequence b;     // name
        public int c;              // icon resource
        public Bundle d;           // extras
    }
}
