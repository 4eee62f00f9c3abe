/*
 * Lets the extractor library fetch pages through the app's HttpClient; each get makes one call and
 * returns the body as text.
 */
package unnamed;

import java.io.IOException;

/**
 * The extractor's downloader: fetches its pages through the app's own HTTP client.
 */
public final class DownloaderImpl extends org.schabi.newpipe.extractor.downloader.Downloader {
    public final HttpClient client;

    public DownloaderImpl(HttpClient client) {
        this.client = client;
    }

    @Override
    public final String get(String url) throws IOException {
        try (Response r = HttpCall.get(client, url)) {
            return r.body.string();
        }
    }
}
