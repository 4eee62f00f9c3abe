/*
 * A plain holder with no behavior; all three fields start null and are assigned by its users.
 */
package unnamed;

import android.media.browse.MediaBrowser;
import android.os.Messenger;

/** A media browser connection: the service's binder, the messenger for callbacks, the browser. */
public final class BrowserConnection {
    public ServiceBinder serviceBinder;
    public Messenger callbacksMessenger;
    public MediaBrowser browser;
}
