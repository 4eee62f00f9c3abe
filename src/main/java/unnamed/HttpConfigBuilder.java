/*
 * Public fields are set directly before building; the defaults give 10 s connect and read timeouts
 * and one connect retry.
 */
package unnamed;

/** The settings an HttpClient is built from, in milliseconds; a callTimeout of 0 means none. */
public final class HttpConfigBuilder {
    public int connectTimeout = 10000;
    public int readTimeout = 10000;
    public int callTimeout = 0;
    public boolean retryOnFailure = true;
}
