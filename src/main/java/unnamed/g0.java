package unnamed;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/**
 * An insertion-ordered set over two arrays: `a` the hash codes, `b` the elements (the first
 * `size` slots used). It merges the people lists below API 28.
 */
public final class g0 extends AbstractSet<Object> {
    public int[] a;
    public Object[] b;
    public int size;

    @Override
    public boolean add(Object element) {
        int hash = Objects.hashCode(element);
        for (int i = 0; i < size; i++) {
            if (a[i] == hash && Objects.equals(b[i], element)) {
                return false;
            }
        }
        if (size == a.length) {
            int capacity = Math.max(4, size * 2);
            a = Arrays.copyOf(a, capacity);
            b = Arrays.copyOf(b, capacity);
        }
        a[size] = hash;
        b[size++] = element;
        return true;
    }

    @Override
    public Iterator<Object> iterator() {
        return Arrays.asList(b).subList(0, size).iterator();
    }

    @Override
    public int size() {
        return size;
    }
}
