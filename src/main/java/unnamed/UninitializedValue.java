/*
 * A single shared sentinel, compared by identity with INSTANCE.
 */
package unnamed;

/** Marks a kind 0 Request whose value is not computed yet. */
public final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue();
}
