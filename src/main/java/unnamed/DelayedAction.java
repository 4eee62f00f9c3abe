/*
 * Runs one deferred action chosen by kind against target, whose type must match that kind or the
 * cast fails. Kind 0 loads the activity's home page unless it has an error, kind 1 starts the host
 * activity's apkUpdater, and any other kind stops the music service if it is not playing.
 */
package unnamed;

import android.app.NotificationManager;

import br.com.jalrolia.musica.MainActivity;
import br.com.jalrolia.musica.ServicoMusica;

public final class DelayedAction implements Runnable {

    public final int kind;
    public final Object target;

    public DelayedAction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity activity = ((MusicWebViewClient) target).activity;
                if (!activity.hasError) {
                    activity.loadHome();
                }
                break;
            case 1:
                ((MainActivity) ((DownloadClient) target).host).apkUpdater.start();
                break;
            default:
                ServicoMusica service = (ServicoMusica) target;
                // Checked when the action runs, not when it was posted, so playback that resumed
                // during the delay keeps the service, its locks and notification alive.
                if (!service.tocando) {
                    service.setLocksHeld(false);
                    service.stopForeground(true);
                    ((NotificationManager) service.getSystemService("notification")).cancel(ServicoMusica.ID);
                    service.stopSelf();
                }
                break;
        }
    }
}
