/*
 * Adds the API 34 remote-playback chip to a media style, and leaves the style untouched when show
 * is false.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;

/**
 * Notification.MediaStyle call of API 34: the remote playback chip, set only when asked to show.
 */
public final class MediaStyleApi34 {

    public static Notification.MediaStyle setRemotePlaybackInfo(Notification.MediaStyle style, CharSequence deviceName,
            int iconResource, PendingIntent chipIntent, Boolean show) {
        if (show) {
            style.setRemotePlaybackInfo(deviceName, iconResource, chipIntent);
        }
        // Returns the same style either way, so calls can chain.
        return style;
    }
}
