/*
 * A Runnable that hides MainActivity's splash layout. kind is stored, but run does the same thing
 * for every value.
 */
package unnamed;

import android.view.View;

import br.com.jalrolia.musica.MainActivity;

/**
 * kind 0, the one MainActivity posts 1.6 s after start: hides the splash.
 */
public final class SplashTimeoutTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public SplashTimeoutTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Hiding a splash that is already hidden, as after a back press, changes nothing.
        activity.splashLayout.setVisibility(View.GONE);
    }
}
