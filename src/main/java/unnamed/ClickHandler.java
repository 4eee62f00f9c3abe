/*
 * One click listener class serves several MainActivity buttons, and the action code fixed at
 * construction decides what a click does.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import br.com.jalrolia.musica.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ClickHandler(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Code 0 calls loadHome, and 1 opens an external web page, ignoring failures such as there
        // being no app to handle it. Any other code starts an update check.
        switch (action) {
            case 0:
                activity.loadHome();
                break;
            case 1:
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://instagram.com/exemplo")));
                } catch (Exception unused) {
                }
                break;
            default:
                activity.apkUpdater.checkForUpdate();
                break;
        }
    }
}
