package unnamed;

import java.io.IOException;

/**
 * The extractor's downloader: fetches its pages through the app's own HTTP client.
 */
public final class DownloaderImpl extends org.schabi.newpipe.extractor.downloader.Downloader {
    public final Downloader client;

    public DownloaderImpl(Downloader client) {
        this.client = client;
    }

    @Override
    public final String get(String url) throws IOException {
        RequestBuilder builder = new RequestBuilder();
        builder.setUrl(url);
        try (Response r = new HttpCall(client, builder.build()).execute()) {
            if (r.code < 200 || r.code > 299) throw new IOException("HTTP " + r.code + " em " + url);
            return r.body.string();
        }
    }
}
