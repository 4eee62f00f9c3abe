/*
 * compare ignores kind, so every instance sorts by lastModified ascending; a file that no longer
 * exists reports 0 and sorts first.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files; kind 1 (the only one the app uses): oldest modification time first.
 */
public final class FileComparator implements Comparator<File> {
    public final int kind;

    public FileComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(File a, File b) {
        return Long.compare(a.lastModified(), b.lastModified());
    }
}
