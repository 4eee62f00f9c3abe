/*
 * Plain mutable holder; connection stays null until assigned.
 */
package unnamed;

/** Holds the media browser connection a kind 1 Request disconnects. */
public final class BrowserClient {
    public BrowserConnection connection;
}
