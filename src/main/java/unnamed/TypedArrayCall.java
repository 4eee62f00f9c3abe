package unnamed;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.typedarrays.NativeTypedArrayView;

/**
 * Dispatches on index. 0 goes to q and every other value goes to A. Arguments are passed through
 * unchanged.
 */
public final class TypedArrayCall implements Callable {
    public final int index;
    public final NativeTypedArrayView.RealThis target;

    public TypedArrayCall(NativeTypedArrayView.RealThis realThis, int index) {
        this.index = index;
        this.target = realThis;
    }

    @Override
    public final Object call(Context context, Scriptable scriptable, Scriptable scriptable2, Object[] objArr) {
        switch (this.index) {
            case 0:
                return NativeTypedArrayView.q(this.target, context, scriptable, scriptable2, objArr);
            default:
                return NativeTypedArrayView.A(this.target, context, scriptable, scriptable2, objArr);
        }
    }
}
