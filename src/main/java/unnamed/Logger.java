/*
 * Thin static wrappers over android.util.Log under one shared tag, which SessionImpl also uses as
 * its session tag.
 */
package unnamed;

import android.util.Log;

/**
 * Writes to the Android log and returns; callers go on.
 */
public final class Logger {
    public static final String TAG = "MusicaExemplo";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
