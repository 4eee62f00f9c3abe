/*
 * Zero-length arrays cannot change, so one shared instance each serves every caller.
 */
package unnamed;

/**
 * Shared empty arrays.
 */
public final class ArrayConstants {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];
}
