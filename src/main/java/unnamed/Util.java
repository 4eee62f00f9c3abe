/*
 * fail always throws IllegalStateException and never returns normally.
 */
package unnamed;

public final class Util {

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
