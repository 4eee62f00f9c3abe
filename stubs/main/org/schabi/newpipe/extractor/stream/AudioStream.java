// Stands in for the NewPipe extractor library (org.schabi.newpipe.extractor), which no registry here serves:
// only what the app calls. It reads watch data from the YouTube stand-in server (stubs/youtube).
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/**
 * One audio stream of a video, as the watch data describes it.
 */
public final class AudioStream {
    // the stream's URL when isUrl, else its manifest text
    public String content;
    /**
     * Settable fields with no checks; the extractor builds an AudioStream through a Builder that
     * throws when content is unset.
     */
    public boolean isUrl;
    public MediaFormat format;
    public int averageBitrate;
    public DeliveryMethod deliveryMethod;
    public AudioTrackType audioTrackType;

    public boolean isUrl() {
        return isUrl;
    }

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    public AudioTrackType getAudioTrackType() {
        return audioTrackType;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }

    public String getContent() {
        return content;
    }
}
