// Stands in for the NewPipe extractor library (org.schabi.newpipe.extractor), which no registry here serves:
// only what the app calls. It reads watch data from the YouTube stand-in server (stubs/youtube).
package org.schabi.newpipe.extractor;

/**
 * The audio formats the watch data can name (by these names).
 */
public enum MediaFormat {
    M4A("m4a", "audio/mp4"),
    WEBM("webm", "audio/webm");

    public final String suffix;
    public final String mimeType;

    MediaFormat(String suffix, String mimeType) {
        this.suffix = suffix;
        this.mimeType = mimeType;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** The format of that name, or null when the data names another one. */
    public static MediaFormat byName(String name) {
        for (MediaFormat f : values()) {
            if (f.name().equals(name)) return f;
        }
        return null;
    }
}
