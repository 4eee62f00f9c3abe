/*
 * Parses an address with java.net.URL and accepts only the http and https schemes.
 */
package unnamed;

import java.net.MalformedURLException;
import java.net.URL;

/** A parsed http or https address. */
public final class WebUrl {
    public final URL url;

    /** Anything that is not an http or https URL is an IllegalArgumentException. */
    public WebUrl(String address) {
        try {
            this.url = new URL(address);
        } catch (MalformedURLException e) {
            // The parse exception is kept as the cause.
            throw new IllegalArgumentException("URL inválida: " + address, e);
        }
        // URL accepts other schemes such as ftp or file, so the scheme is checked separately.
        String scheme = url.getProtocol();
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException("URL inválida: " + address);
        }
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
