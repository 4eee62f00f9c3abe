/*
 * Only holds the Request it was built for, set once in the constructor.
 */
package unnamed;

/** A kind 1 Request's connection callback. The app builds no kind 1 Request. */
public final class BrowserConnectionCallback {
    public final Request request;

    public BrowserConnectionCallback(Request request) {
        this.request = request;
    }
}
