package unnamed;

import java.util.function.IntFunction;

import org.schabi.newpipe.extractor.utils.Utils;

/**
 * Passes the requested int straight to Utils.a and returns its result.
 */
public final class ArrayFactory implements IntFunction {
    @Override // java.util.function.IntFunction
    public final Object apply(int i) {
        return Utils.a(i);
    }
}
