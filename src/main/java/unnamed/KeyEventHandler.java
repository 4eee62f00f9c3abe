/*
 * Runs on the looper SessionImpl.setCallback passes in. For message 1 it reads the owner's weak
 * session reference under the owner's lock and, if the session still exists, has the owner settle
 * the pending press.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Message 1 fires when no second press came within the double-tap timeout: it settles the
 * pending press.
 */
public final class KeyEventHandler extends Handler {
    public final MediaKeyHandler owner;

    public KeyEventHandler(MediaKeyHandler owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            SessionImpl session;
            // Uses the same lock that setCallback writes the reference under, so the reference is
            // read whole.
            synchronized (owner.lock) {
                session = (SessionImpl) owner.sessionRef.get();
            }
            if (session != null) {
                owner.settlePendingPress(session, this);
            }
        }
    }
}
