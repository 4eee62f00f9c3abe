/*
 * Plain data with no logic; nothing here keeps file, extension, isM4a and mimeType consistent, so
 * the code that fills it must.
 */
package unnamed;

import java.io.File;

/**
 * An audio file in the cache with the format it is served as.
 */
public final class CachedAudio {
    public File file;
    // "m4a", or the suffix of the other format
    public String extension;
    public boolean isM4a;
    public String mimeType;
}
