/*
 * Constructs exactly like SessionImpl and adds no behavior; SessionImplApi29 extends it.
 */
package unnamed;

import android.content.Context;

/**
 * The session ServicoMusica makes on API 28; the base session serves it unchanged, and
 * SessionImplApi29 builds on it.
 */
public class SessionImplApi28 extends SessionImpl {

    public SessionImplApi28(Context context) {
        super(context);
    }
}
