package unnamed;

/**
 * Only forwards cls to MethodBase, which may throw NoSuchMethodException.
 */
public final class ReflectiveConstructor extends MethodBase {
    public ReflectiveConstructor(Class cls) throws NoSuchMethodException {
        super(cls);
    }
}
