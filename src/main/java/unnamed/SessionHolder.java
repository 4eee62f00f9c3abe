/*
 * Three untyped slots with no behavior; callers cast each slot to the type they stored in it.
 */
package unnamed;

/**
 * A plain triple. ServicoMusica keeps its session in one (first: the SessionImpl, second: the
 * controller's DownloadClient, third: the empty listener list) and describes the media style with
 * another (second: the compact-view action indices, third: the session token).
 */
public final class SessionHolder {
    // Largest side, in pixels, of a cover given to the session; set once per process.
    public static int maxBitmapSize;

    /**
     * Because the slot types differ by use, a wrong cast fails only at run time.
     */
    public Object first;
    public Object second;
    public Object third;
}
