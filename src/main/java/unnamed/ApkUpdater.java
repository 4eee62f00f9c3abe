/*
 * Drives an in-app update from check to install on the main thread, while DownloadClient does the
 * network reads on worker threads and posts each result back. checkForUpdate sets running and
 * starts fetchUpdate; a newer version leads to start(), which builds a blocking progress panel and
 * starts fetchApk. Its posts call showProgress, failed or, with apkFile set, install. install
 * either asks for the install permission or writes the APK into a PackageInstaller session and
 * commits it, and onReceive follows the session's status to its end. These steps share running,
 * installStarted, apkFile, panel and the activity's progress views.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jalrolia.musica.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * The in-app updater. Its network work runs in the DownloadClient; everything here runs on the
 * main thread. It is also the receiver of the install session's status, and the listener of the
 * permission dialog's button.
 */
public final class ApkUpdater extends BroadcastReceiver implements DialogInterface.OnClickListener {
    /**
     * The update file, {"versao": "1.2.0", "apk": "<address of the APK>"}.
     */
    public static String updateUrl = "https://sonoria.example/youtube/atualizacao.json";
    /**
     * Both the session's PendingIntent and the receiver's filter use this action, and they must
     * match for onReceive to get the status.
     */
    public static final String INSTALL_STATUS = "br.com.jalrolia.musica.INSTALL_STATUS";

    public final MainActivity activity;
    public final DownloadClient client;
    /**
     * Set by DownloadClient.fetchApk's success post just before install(), which reads it, so
     * install must not run before a download finished.
     */
    public File apkFile;
    /**
     * Set true while the session is written and committed, back to false on an IOException or on a
     * final status other than success.
     */
    public boolean installStarted;
    /**
     * Set from the start of a check until it finds nothing or the update fails, so it stays set
     * through the download, the wait for the permission and the install.
     */
    public boolean running;
    /**
     * Kept so that a second start() can remove the old panel and failed() can add its button to
     * it.
     */
    public LinearLayout panel;

    public ApkUpdater(MainActivity activity, DownloadClient client) {
        this.activity = activity;
        this.client = client;
    }

    /**
     * Dotted numbers compared number by number, a missing part counting as 0: 1.10 is newer than
     * 1.9, and an equal version is not newer.
     */
    public static boolean isNewer(String version, String installed) {
        // Splits on a literal dot. A part that is not a number throws NumberFormatException, which
        // fetchUpdate's catch turns into a failed check. Example: "1.2" against "1.2.0" reaches i
        // = 2 with 0 and 0, so it is not newer.
        String[] a = version.split("\\.");
        String[] b = installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    public final void checkForUpdate() {
        checkForUpdate(true);
    }

    /**
     * asked: the user asked for it, so a failure is shown. Ignored while a check or download
     * runs, or once the install started.
     */
    public final void checkForUpdate(boolean asked) {
        // Runs on the main thread only, so this flag alone keeps a second tap from starting a
        // parallel check or download.
        if (running) return;
        running = true;
        // The network read must leave the main thread; fetchUpdate reports back by posting either
        // the start of the update or checkDone.
        new Thread(() -> client.fetchUpdate(asked)).start();
    }

    /**
     * The check found no newer version (failure null) or failed.
     */
    public final void checkDone(String failure, boolean asked) {
        // Clearing the flag lets the next check run. When failure is null nothing is shown, so
        // being up to date gives no message.
        running = false;
        if (failure != null && asked) {
            Toast.makeText(activity, "Não consegui procurar atualizações: " + failure, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the update panel over everything (back is ignored while it shows) and downloads the
     * APK of the update file kept in client.value into cacheDir/apk.
     */
    public final void start() {
        // client.value must already hold the JSONObject that fetchUpdate stored; otherwise the
        // cast fails.
        JSONObject file = (JSONObject) client.value;
        // Removing an earlier panel keeps a retry from stacking a second one over the first.
        if (panel != null) activity.rootLayout.removeView(panel);
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(MainActivity.BG_COLOR);
        // A clickable panel takes every touch, so the screen beneath cannot be used while
        // updating.
        panel.setClickable(true);
        int pad = activity.dpToPx(24);
        panel.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(activity);
        title.setText("Atualizando para a versão " + file.optString("versao"));
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        activity.progressText = new TextView(activity);
        activity.progressText.setText("Baixando a atualização…");
        activity.progressText.setTextColor(Color.parseColor("#AAAAAA"));
        activity.progressText.setGravity(Gravity.CENTER);
        activity.progressText.setPadding(0, activity.dpToPx(10), 0, activity.dpToPx(10));
        panel.addView(activity.progressText);

        activity.progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        activity.progressBar.setMax(100);
        // Stays indeterminate when the server does not give the size.
        activity.progressBar.setIndeterminate(true);
        panel.addView(activity.progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        activity.rootLayout.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.isFullscreen = true;

        File dir = new File(activity.getCacheDir(), "apk");
        dir.mkdirs();
        File apk = new File(dir, "atualizacao.apk");
        String url = file.optString("apk");
        // The download runs on a worker; its progress, failure and success come back through posts
        // to the main thread.
        new Thread(() -> client.fetchApk(url, apk)).start();
    }

    public final void showProgress(int percent) {
        // Receives only percentages from 0 to 100: fetchApk never posts the -1 it uses for an
        // unknown size.
        activity.progressBar.setIndeterminate(false);
        activity.progressBar.setProgress(percent);
        activity.progressText.setText("Baixando a atualização… " + percent + "%");
    }

    /**
     * The download or the install failed: its message and a "Tentar de novo" button, which checks
     * again.
     */
    public final void failed(String message) {
        // running goes false so that the retry button's check is not ignored; the panel stays up
        // with the message.
        running = false;
        activity.progressText.setText("Não consegui atualizar: " + message);
        Button retry = new Button(activity);
        retry.setText("Tentar de novo");
        retry.setAllCaps(false);
        retry.setOnClickListener(new ClickHandler(activity, 2));
        panel.addView(retry);
    }

    /**
     * Without the permission to install packages a dialog leads to its settings screen, and
     * onResume calls this again on return. With it, apkFile goes into an install session.
     */
    public final void install() {
        // canRequestPackageInstalls exists from API 26; below it the install goes straight to the
        // session.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            // Dismissing first keeps repeated calls, such as one on each onResume, from piling up
            // dialogs.
            if (activity.dialog != null) activity.dialog.dismiss();
            activity.dialog = new AlertDialog.Builder(activity)
                    .setTitle("Permitir a atualização")
                    .setMessage("Para instalar a nova versão, permita que o Música Sonoria instale apps e depois volte para cá.")
                    .setPositiveButton("Abrir configurações", this)
                    .show();
            return;
        }
        installStarted = true;
        activity.progressText.setText("Instalando a atualização…");
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int id = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                // The declared size is the file's length, so the session expects exactly that many
                // bytes.
                try (OutputStream out = session.openWrite("atualizacao.apk", 0, apkFile.length());
                        InputStream in = new FileInputStream(apkFile)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    // fsync makes the written bytes durable before commit hands the session to the
                    // installer.
                    session.fsync(out);
                }
                // The session reports back through this broadcast; the system's confirmation
                // screen comes with it.
                IntentFilter filter = new IntentFilter(INSTALL_STATUS);
                // Registered before commit so that no status can arrive unheard. From API 33 the
                // not-exported flag keeps other apps' broadcasts out.
                if (Build.VERSION.SDK_INT >= 33) {
                    activity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    activity.registerReceiver(this, filter);
                }
                // setPackage makes the broadcast explicit, so it is delivered only inside this
                // app.
                Intent status = new Intent(INSTALL_STATUS).setPackage(activity.getPackageName());
                // The installer adds the status extras to this intent, which a PendingIntent
                // allows only when mutable; from API 31 the mutability has to be stated.
                session.commit(PendingIntent.getBroadcast(activity, 0, status,
                        Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0).getIntentSender());
            }
        } catch (IOException ex) {
            // Resetting lets a later attempt start over; failed also clears running and shows the
            // retry button.
            installStarted = false;
            failed(ex.getMessage());
        }
    }

    /**
     * The permission dialog's button: the settings screen where this app may be allowed to
     * install packages.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * The install session's status: an app that is not the system's installer must have the user
     * confirm, on the screen the status brings. A final status ends the install, and one other
     * than success shows its message with "Tentar de novo". A broadcast with no status (the one
     * Robolectric's session sends on commit) is left alone.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The receiver stays registered, since a final status still follows the user's choice.
            activity.startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
            return;
        }
        // Unregistering once the status is final lets a later install() register again without a
        // duplicate.
        activity.unregisterReceiver(this);
        if (status != PackageInstaller.STATUS_SUCCESS) {
            installStarted = false;
            failed(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }
}
