/*
 * Keeps distinct elements in the order first added, using linear scans instead of hash buckets,
 * which suits short lists.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/**
 * An insertion-ordered set over two arrays: `hashes` the hash codes, `array` the elements (the
 * first `size` slots used). It merges the people lists below API 28.
 */
public final class ArraySet extends AbstractSet<Object> {
    public int[] hashes;
    public Object[] array;
    public int size;

    @Override
    public boolean add(Object element) {
        int hash = Objects.hashCode(element);
        for (int i = 0; i < size; i++) {
            // The stored hash is a cheap filter before equals; null elements hash to 0 and match
            // each other.
            if (hashes[i] == hash && Objects.equals(array[i], element)) {
                return false;
            }
        }
        if (size == hashes.length) {
            // Capacity doubles from a minimum of 4: 4, 8, 16.
            int capacity = Math.max(4, size * 2);
            hashes = Arrays.copyOf(hashes, capacity);
            array = Arrays.copyOf(array, capacity);
        }
        hashes[size] = hash;
        array[size++] = element;
        return true;
    }

    @Override
    public Iterator<Object> iterator() {
        // Only the first size slots are iterated; this view's iterator does not support remove.
        return Arrays.asList(array).subList(0, size).iterator();
    }

    @Override
    public int size() {
        return size;
    }
}
