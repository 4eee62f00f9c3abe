// Stands in for the NewPipe extractor library (org.schabi.newpipe.extractor), which no registry here serves:
// only what the app calls. It reads watch data from the YouTube stand-in server (stubs/youtube).
package org.schabi.newpipe.extractor;

public final class Image {
    public final String url;
    public final int width;
    public final int height;

    /**
     * Width before height here; the extractor's Image takes height first, plus an estimated
     * resolution level.
     */
    public Image(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
