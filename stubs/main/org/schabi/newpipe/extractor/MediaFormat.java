// Stands in for the NewPipe extractor library (org.schabi.newpipe.extractor), which no registry here serves:
// only what the app calls. It reads watch data from the YouTube stand-in server (stubs/youtube).
package org.schabi.newpipe.extractor;

/**
 * The audio formats the watch data can name (by these names).
 */
public enum MediaFormat {
    /**
     * The extractor's MediaFormat has more formats, MP3 and OPUS among them.
     */
    M4A,
    WEBM;

    /** The format of that name, or null when the data names another one. */
    public static MediaFormat byName(String name) {
        for (MediaFormat f : values()) {
            if (f.name().equals(name)) return f;
        }
        return null;
    }
}
