package j$.desugar.sun.nio.fs;

import j$.nio.file.Path;
import j$.nio.file.attribute.u;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Attribute view backed by java.io.File, which exposes only size, type and modification time.
 */
public final class b implements j$.nio.file.attribute.d {
    public static final Set<String> b;
    public final Path a_2;

    static {
        String[] basicFileAttributeNames = {"size", "creationTime", "lastAccessTime", "lastModifiedTime", "fileKey", "isDirectory", "isRegularFile", "isSymbolicLink", "isOther"};
        // Reading q.a initializes class q
        Charset charset = q.a;
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < 9; i++) {
            names.add(basicFileAttributeNames[i]);
        }
        b = names;
    }

    public b(Path file) {
        this.a_2 = file;
    }

    @Override
    public final String name() {
        return "basic";
    }

    @Override
    public final void a(u lastModifiedTime, u lastAccessTime, u createTime) throws IOException {
        // Only the modification time is written. File has no setter for the access or creation
        // time, so those arguments are never applied.
        if (lastModifiedTime != null || lastAccessTime != null) {
            this.a_2.getFileSystem().i().a(this.a_2, j$.nio.file.a.WRITE);
            File f = this.a_2.toFile();
            lastModifiedTime.getClass();
            TimeUnit unit = TimeUnit.MILLISECONDS;
            Objects.requireNonNull(unit, "unit");
            long millis;
            if (unit != null) {
                millis = lastModifiedTime.a;
            } else {
                millis = unit.convert(lastModifiedTime.b.a_2, TimeUnit.SECONDS);
                if (millis != Long.MIN_VALUE && millis != Long.MAX_VALUE) {
                    long nanosAsMillis = lastModifiedTime.b.b_2 / 1000000L;
                    long sum = millis + nanosAsMillis;
                    // Saturate on overflow
                    if (((nanosAsMillis ^ sum) & (millis ^ sum)) < 0L) {
                        if (millis < 0L) {
                            millis = Long.MIN_VALUE;
                        } else {
                            millis = Long.MAX_VALUE;
                        }
                    } else {
                        millis = sum;
                    }
                }
            }

            if (!f.setLastModified(millis)) {
                throw new IOException("File.setLastModified did not succeed on " + this.a_2);
            }
        }
    }

    @Override
    public final j$.nio.file.attribute.g readAttributes() throws IOException {
        this.a_2.getFileSystem().i().a(this.a_2);
        File file = this.a_2.toFile();
        long lastModified = file.lastModified();
        Objects.requireNonNull(TimeUnit.MILLISECONDS, "unit");
        u lastModifiedTime = new u(lastModified);
        // For a missing file lastModified and length are 0 and both checks are false, so it is
        // reported as other.
        boolean isRegularFile = file.isFile();
        boolean isDirectory = file.isDirectory();
        boolean isSymbolicLink = false;

        // A file whose canonical path differs from its absolute path is treated as a symbolic link
        try {
            // The parent is canonicalized first, so only a link in the last name component counts;
            // an IOException leaves the flag false.
            File checkCanonical = file.getParent() == null ? file : new File(file.getParentFile().getCanonicalFile(), file.getName());
            isSymbolicLink = !checkCanonical.getCanonicalFile().equals(checkCanonical.getAbsoluteFile());
        } catch (IOException e) {
        }

        boolean isOther = !isRegularFile && !isDirectory && !isSymbolicLink;
        // The one modification time also stands in for the creation and access times, and the file
        // key is File.hashCode.
        return new c(lastModifiedTime, lastModifiedTime, lastModifiedTime, isRegularFile, isDirectory, isSymbolicLink, isOther, file.length(), file.hashCode());
    }

}
