/*
 * An immutable value set once in the constructor. It has no equals or hashCode, so two instances
 * compare by identity.
 */
package unnamed;

/**
 * The controller behind a session call: its package and process ids.
 */
public final class ControllerInfo {
    public final String packageName;
    public final int pid;
    public final int uid;

    public ControllerInfo(String packageName, int pid, int uid) {
        this.packageName = packageName;
        this.pid = pid;
        this.uid = uid;
    }
}
