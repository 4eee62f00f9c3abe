// Stands in for androidx.media's MediaControllerCompat (android.support.v4.media.session):
// `controller` is the framework controller of a session token.
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaController;

public final class MediaControllerCompat {

    public final MediaController controller;

    public MediaControllerCompat(Context context, MediaSessionCompat.Token token) {
        // Null token gives NullPointerException here, IllegalArgumentException in androidx.
        controller = new MediaController(context, token.token);
    }
}
