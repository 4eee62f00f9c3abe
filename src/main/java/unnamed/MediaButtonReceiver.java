/*
 * Turns a media button broadcast into a service start by copying the key event onto an explicit
 * ACTION_MEDIA_BUTTON intent for ServicoMusica.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

import br.com.jalrolia.musica.ServicoMusica;

/**
 * The media button receiver registered in the manifest: hands the key event to ServicoMusica as a
 * MEDIA_BUTTON start (a foreground start from API 26), which dispatches it through the session.
 */
public final class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the key event is carried over and every other extra of the broadcast is dropped.
        // When the broadcast has no key event, the extra is put as null.
        Intent servico = new Intent(Intent.ACTION_MEDIA_BUTTON, null, context, ServicoMusica.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        // Below API 26 a plain startService is used, because startForegroundService does not exist
        // there.
        if (Build.VERSION.SDK_INT >= 26) {
            ServiceStarter.startForegroundCompat(context, servico);
        } else {
            context.startService(servico);
        }
    }
}
