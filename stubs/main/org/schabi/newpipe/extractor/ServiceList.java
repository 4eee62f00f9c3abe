// Stands in for the NewPipe extractor library (org.schabi.newpipe.extractor), which no registry here serves:
// only what the app calls. It reads watch data from the YouTube stand-in server (stubs/youtube).
package org.schabi.newpipe.extractor;

/**
 * The streaming services; the app uses YouTube only. A service's address prefix is replaced by
 * the system property named in `baseProperty` (for YouTube `youtube.base`), so runs and tests
 * point it at the stand-in server.
 */
public final class ServiceList {
    /**
     * YouTube is a ServiceList itself here; in the extractor it is a YoutubeService, a
     * StreamingService.
     */
    public static final ServiceList YouTube = new ServiceList("https://www.youtube.com", "youtube.base");

    public final String baseUrl;
    public final String baseProperty;

    public ServiceList(String baseUrl, String baseProperty) {
        this.baseUrl = baseUrl;
        this.baseProperty = baseProperty;
    }

    /** The address to fetch for a service URL: its prefix replaced by the setting. */
    public final String localUrl(String url) {
        if (!url.startsWith(baseUrl)) return url;
        return System.getProperty(baseProperty, baseUrl) + url.substring(baseUrl.length());
    }
}
