// Stands in for the NewPipe extractor library (org.schabi.newpipe.extractor), which no registry here serves:
// only what the app calls. It reads watch data from the YouTube stand-in server (stubs/youtube).
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

/**
 * What the extractor fetches pages with; the app gives its own (DownloaderImpl).
 */
public abstract class Downloader {
    /** The body of a successful GET of url; any failure throws. */
    public abstract String get(String url) throws IOException;
}
