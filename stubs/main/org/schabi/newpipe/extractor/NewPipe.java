// Stands in for the NewPipe extractor library (org.schabi.newpipe.extractor), which no registry here serves:
// only what the app calls. It reads watch data from the YouTube stand-in server (stubs/youtube).
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

/**
 * Holds the downloader every extraction fetches through.
 */
public final class NewPipe {
    public static Downloader downloader;
    public static Localization localization;
    public static ContentCountry contentCountry;

    public static void init(Downloader d, Localization l, ContentCountry c) {
        downloader = d;
        localization = l;
        contentCountry = c;
    }
}
