/*
 * One class with three roles picked by constructor: the update worker, a media controller holder
 * and a metadata Bundle builder. As the update worker it runs fetchUpdate and fetchApk on threads
 * the ApkUpdater starts and touches no views. It hands every outcome to the main thread through
 * activity.mainHandler, where ApkUpdater continues. value is written on the worker in fetchUpdate
 * and read by ApkUpdater.start on the main thread after the post.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.MediaControllerCompat;

import br.com.jalrolia.musica.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * kind records which constructor built the object: 0 the updater's network worker (host is the
 * activity, value the newer update file's JSONObject), 1 the media controller holder (value is an
 * {@link MediaControllerCompat}), 5 the metadata builder (value is a Bundle).
 */
public final class DownloadClient {
    public final int kind;
    public final Object host;
    public Object value;

    public DownloadClient(MainActivity activity) {
        this.kind = 0;
        this.host = activity;
    }

    public DownloadClient(Context context, MediaSessionCompat.Token token) {
        this.kind = 1;
        this.host = context;
        this.value = new MediaControllerCompat(context, token);
    }

    public DownloadClient(int kind) {
        this.kind = kind;
        this.host = null;
        this.value = new Bundle();
    }

    /**
     * Kind 5 only. A key the metadata types give another type is refused with a logged error.
     */
    public final void putText(String key, CharSequence text) {
        // A key that the types table does not know is stored as text without any check.
        MetadataTypes types = MediaMetadataCompat.METADATA_KEYS_TYPE;
        // Tipo 1 = texto.
        if (types.containsKey(key) && types.get(key) != 1) {
            Logger.error("The " + key + " key cannot be used to put a CharSequence");
            return;
        }
        ((Bundle) value).putCharSequence(key, text);
    }

    /**
     * Kind 0: a GET through the app's client with its default settings; a status other than 2xx
     * is a failure.
     */
    public final Response get(String url) throws IOException {
        // A new client is built for every request, so each call gets 10 s connect and read
        // timeouts, no call timeout and one connect retry.
        return HttpCall.get(new HttpClient(new HttpConfigBuilder()), url);
    }

    /**
     * Kind 0, on a worker thread: reads the update file. A newer version keeps the file in value
     * and starts the update on the main thread (DelayedAction kind 1); otherwise the check ends
     * there.
     */
    public final void fetchUpdate(boolean asked) {
        MainActivity activity = (MainActivity) host;
        String failure = null;
        try (Response response = get(ApkUpdater.updateUrl)) {
            // The whole body is read into memory. Bad JSON or a missing versao key throws
            // JSONException, which is caught below as a failure.
            JSONObject file = new JSONObject(response.body.string());
            if (ApkUpdater.isNewer(file.getString("versao"), activity.nativeBridge.version)) {
                // Stored before the post, so the main thread finds the file in value when the
                // update starts.
                value = file;
                activity.mainHandler.post(new DelayedAction(this, 1));
                // Returning skips checkDone, so running stays set through the download that
                // follows.
                return;
            }
        } catch (Exception ex) {
            failure = ex.getMessage();
        }
        String message = failure;
        activity.mainHandler.post(() -> activity.apkUpdater.checkDone(message, asked));
    }

    /**
     * Kind 0, on a worker thread: downloads the APK into file, handing the percentage (when the
     * size is known) and the outcome to the updater on the main thread.
     */
    public final void fetchApk(String url, File file) {
        MainActivity activity = (MainActivity) host;
        ApkUpdater updater = activity.apkUpdater;
        try (Response response = get(url);
                InputStream in = response.body.source().inputStream();
                OutputStream out = new FileOutputStream(file)) {
            long total = response.body.contentLength();
            long done = 0;
            int shown = -1;
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // Example: a total of 200000 after 65536 bytes gives 32. percent is posted only
                // when it changes, and since shown starts at -1, an unknown size is never posted
                // and the bar stays indeterminate.
                int percent = total > 0 ? (int) (done * 100 / total) : -1;
                if (percent != shown) {
                    shown = percent;
                    activity.mainHandler.post(() -> updater.showProgress(percent));
                }
            }
        } catch (Exception ex) {
            String message = ex.getMessage();
            // apkFile is not set on failure, so install is not reached.
            activity.mainHandler.post(() -> updater.failed(message));
            return;
        }
        // Reached only after the streams are closed, so the file is complete when install reads
        // it.
        activity.mainHandler.post(() -> {
            updater.apkFile = file;
            updater.install();
        });
    }
}
