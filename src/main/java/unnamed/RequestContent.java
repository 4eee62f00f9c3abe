/*
 * Pairs raw body bytes with an optional media type; both are fixed at construction.
 */
package unnamed;

/** A request body. A null contentType leaves the Content-Type to the request's headers. */
public final class RequestContent {
    public final byte[] bytes;
    public final String contentType;

    public RequestContent(byte[] bytes, String contentType) {
        this.bytes = bytes;
        this.contentType = contentType;
    }
}
