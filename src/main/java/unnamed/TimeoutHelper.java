/*
 * Converts a timeout to whole milliseconds that fit in an int.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public final class TimeoutHelper {

    /** A duration in whole milliseconds; negative or past Integer.MAX_VALUE ms is refused. */
    public static int toMillis(long duration, TimeUnit unit) {
        if (duration < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }
        // TimeUnit.toMillis saturates at Long.MAX_VALUE, which the next check rejects. For
        // example, 3 seconds gives 3000, and zero passes as 0.
        long millis = unit.toMillis(duration);
        if (millis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("timeout too large");
        }
        return (int) millis;
    }
}
