/*
 * Splits start-up housekeeping in two: the main thread only spawns a thread, and the disk work of
 * trimming runs on that worker.
 */
package unnamed;

import br.com.jalrolia.musica.MainActivity;

/**
 * kind 0 is posted on the main thread after onCreate and starts kind 1 on a worker thread, which
 * trims the audio cache (the start-up half of the cache housekeeping).
 */
public final class AppStartTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public AppStartTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            // A new object of kind 1 is needed, since this one, of kind 0, would only spawn again.
            new Thread(new AppStartTask(activity, 1)).start();
        } else {
            activity.nativeBridge.store.trimCache();
        }
    }
}
