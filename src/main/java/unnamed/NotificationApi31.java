/*
 * Isolates the API 31 Action.Builder call so that actions never require a device unlock before
 * firing.
 */
package unnamed;

import android.app.Notification;

/**
 * Notification.Action builder call of API 31.
 */
public final class NotificationApi31 {

    public static void clearAuthenticationRequired(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }
}
