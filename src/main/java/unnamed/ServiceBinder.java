/*
 * Mutable holder for one Messenger, which is null until assigned.
 */
package unnamed;

import android.os.Messenger;

/** The messenger to a media browser service. */
public final class ServiceBinder {
    public Messenger messenger;
}
