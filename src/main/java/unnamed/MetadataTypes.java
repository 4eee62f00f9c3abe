/*
 * A lookup table that fixes which metadata put method fits each key the app sets.
 */
package unnamed;

import java.util.HashMap;

/**
 * Metadata key → value type (0 long, 1 text, 2 bitmap) for the keys the app puts.
 */
public final class MetadataTypes extends HashMap<String, Integer> {

    public MetadataTypes() {
        put("android.media.metadata.TITLE", 1);
        put("android.media.metadata.ARTIST", 1);
        // Duration is the only numeric key; title and artist are text, and the cover art is a
        // bitmap.
        put("android.media.metadata.DURATION", 0);
        put("android.media.metadata.ALBUM_ART", 2);
    }
}
