/*
 * Adapts the framework callback to MediaKeyHandler. Each transport call is forwarded, and media
 * button intents go to the owner before the platform default.
 */
package unnamed;

import android.content.Intent;
import android.media.session.MediaSession;

/**
 * The framework session callback: media buttons go to the MediaKeyHandler first, transport
 * calls to its hooks.
 */
public final class SessionCallback extends MediaSession.Callback {
    public final MediaKeyHandler owner;

    public SessionCallback(MediaKeyHandler owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
        // Short-circuit: when the owner returns true, the default handling is skipped. That
        // default would turn the key into play, pause or skip calls.
        return owner.onMediaButtonEvent(mediaButtonIntent) || super.onMediaButtonEvent(mediaButtonIntent);
    }

    @Override
    public void onPause() {
        owner.onPause();
    }

    @Override
    public void onPlay() {
        owner.onPlay();
    }

    @Override
    public void onSkipToNext() {
        owner.onSkipToNext();
    }

    @Override
    public void onSkipToPrevious() {
        owner.onSkipToPrevious();
    }
}
