// Stands in for the NewPipe extractor library (org.schabi.newpipe.extractor), which no registry here serves:
// only what the app calls. It reads watch data from the YouTube stand-in server (stubs/youtube).
package org.schabi.newpipe.extractor.stream;

/**
 * The extractor's DeliveryMethod also has SS and TORRENT.
 */
public enum DeliveryMethod {
    PROGRESSIVE_HTTP,
    DASH,
    HLS
}
