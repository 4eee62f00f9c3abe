/*
 * Supplies a fresh, unshared lock object for each absent key; apply ignores both the key and the
 * stored kind.
 */
package unnamed;

import java.util.function.Function;

/**
 * The mapping function given to computeIfAbsent; kind 19 (the only one the app uses) makes a new
 * lock object for a key.
 */
public final class KeyLockFactory implements Function<Object, Object> {
    public final int kind;

    public KeyLockFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object key) {
        return new Object();
    }
}
