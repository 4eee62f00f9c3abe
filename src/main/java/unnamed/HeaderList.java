/*
 * An ordered list of header pairs that allows duplicates, with a case-insensitive lookup that
 * returns the last match.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/** Header names and values in the order they were added; a name may repeat. */
public final class HeaderList implements Iterable<ValuePair> {
    public final ArrayList<ValuePair> pairs = new ArrayList<>();

    public final int size() {
        return pairs.size();
    }

    @Override
    public final Iterator<ValuePair> iterator() {
        return pairs.iterator();
    }

    public final void add(String name, String value) {
        pairs.add(new ValuePair(name, value));
    }

    /** A copy to add to; this list stays as it is. */
    public final HeaderList newBuilder() {
        HeaderList copy = new HeaderList();
        // The copy holds the same pair objects in a new list.
        copy.pairs.addAll(pairs);
        return copy;
    }

    /** The last value under name, whatever its case, or null. */
    public final String get(String name) {
        String value = null;
        for (ValuePair pair : pairs) {
            // The loop does not stop at a match, so later pairs win: after add("A", "1") and
            // add("a", "2"), get("A") returns "2".
            if (((String) pair.first).equalsIgnoreCase(name)) {
                value = (String) pair.second;
            }
        }
        return value;
    }
}
