// Stands in for androidx.media's MediaMetadataCompat (android.support.v4.media): the metadata
// bundle, its framework copy and the key types.
package android.support.v4.media;

import android.media.MediaMetadata;
import android.os.Bundle;
import android.os.Parcel;

import unnamed.MetadataTypes;

public final class MediaMetadataCompat {

    // Type of each known key: 0 long, 1 text, 2 bitmap.
    public static final MetadataTypes METADATA_KEYS_TYPE = new MetadataTypes();

    public final Bundle bundle;
    // The framework MediaMetadata, built once by its user from this object's parcel.
    public MediaMetadata frameworkMetadata;

    public MediaMetadataCompat(Bundle bundle) {
        // Keeps the given Bundle itself, unlike androidx, which stores a copy.
        this.bundle = bundle;
    }

    // Same parcel layout as the framework MediaMetadata: the bundle first.
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }
}
