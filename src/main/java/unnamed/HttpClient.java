/*
 * An immutable snapshot of a builder's settings; later changes to the builder do not reach a
 * client already made.
 */
package unnamed;

/** The app's HTTP client: the settings every HttpCall made with it follows. */
public final class HttpClient {
    public final int connectTimeout;
    public final int readTimeout;
    public final int callTimeout;
    public final boolean retryOnFailure;

    public HttpClient(HttpConfigBuilder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.callTimeout = builder.callTimeout;
        this.retryOnFailure = builder.retryOnFailure;
    }
}
