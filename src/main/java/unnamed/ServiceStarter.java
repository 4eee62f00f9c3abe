/*
 * Isolates the API 26 startForegroundService call. The service it starts must then call
 * startForeground promptly.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * The foreground service start of API 26.
 */
public final class ServiceStarter {

    public static void startForegroundCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
