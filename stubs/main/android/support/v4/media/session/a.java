// Stands in for androidx.media's MediaControllerCompat implementation (shrunk to
// android.support.v4.media.session.a): field `a` is the framework controller of a session token.
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaController;

public final class a {

    public final MediaController a;

    public a(Context context, MediaSessionCompat.Token token) {
        a = new MediaController(context, token.token);
    }
}
