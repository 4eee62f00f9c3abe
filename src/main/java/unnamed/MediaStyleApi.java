/*
 * Static helpers over the platform Notification.MediaStyle. They create a style, fill it with
 * compact-view action indices and the framework session token, and set it on a builder.
 */
package unnamed;

import android.app.Notification;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * Notification.MediaStyle calls: the style tied to the session, with the compact-view actions.
 */
public final class MediaStyleApi {

    public static Notification.MediaStyle createMediaStyle() {
        return new Notification.MediaStyle();
    }

    public static Notification.MediaStyle fillInMediaStyle(Notification.MediaStyle style, int[] compactActions,
            MediaSessionCompat.Token token) {
        // The indices point into the actions already added to the notification builder.
        style.setShowActionsInCompactView(compactActions);
        // setMediaSession takes the framework token, so the one wrapped inside the compat token is
        // passed.
        style.setMediaSession(token.token);
        return style;
    }

    public static void setStyle(Notification.Builder builder, Notification.MediaStyle style) {
        builder.setStyle(style);
    }
}
