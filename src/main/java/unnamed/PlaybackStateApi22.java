/*
 * Isolates the one builder setter added in API 22, which attaches an extras bundle to the state.
 */
package unnamed;

import android.media.session.PlaybackState;
import android.os.Bundle;

/**
 * PlaybackState builder call of API 22.
 */
public final class PlaybackStateApi22 {

    public static void setExtras(PlaybackState.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }
}
