/*
 * Extends IInterface so that a controller in another process can be called through a binder; a
 * dead remote process surfaces as RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * A controller registered on the session, told of each new playback state.
 */
public interface ControllerCallback extends IInterface {
    void onPlaybackStateChanged(PlaybackStateCompat state) throws RemoteException;
}
