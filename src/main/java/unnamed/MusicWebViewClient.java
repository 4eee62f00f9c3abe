/*
 * Routes the WebView's resource requests and load results for MainActivity. One static predicate
 * decides which requests the native bridge answers, and ServiceWorkerHandler shares it. The error
 * and finish callbacks drive the offline panel and a delayed retry through activity.hasError. A
 * main-frame error sets the flag, and the next onPageFinished consumes it, so each failed load
 * schedules exactly one retry on the main handler.
 */
package unnamed;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.jalrolia.musica.MainActivity;

/**
 * The client MainActivity installs: answers the page's audio requests from the device and shows
 * the offline panel while the page cannot load.
 */
public final class MusicWebViewClient extends WebViewClient {
    public final MainActivity activity;
    /**
     * The one automatic retry, so at most one is pending.
     */
    public final DelayedAction retry = new DelayedAction(this, 0);

    public MusicWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The page's audio requests, https://sonoria.example/youtube/audio?id=<video id> (the home
     * page's host), are served by the bridge; null lets every other request go to the network.
     * The service worker's requests go through here too.
     */
    public static WebResourceResponse answer(MainActivity activity, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // All three parts must match exactly, so plain http, another host, or a path such as
        // /youtube/ falls through to the network.
        if ("https".equals(uri.getScheme()) && "sonoria.example".equals(uri.getHost())
                && "/youtube/audio".equals(uri.getPath())) {
            return activity.nativeBridge.serveRequest(request);
        }
        return null;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // WebView calls this on a background thread, so answer must not touch views.
        return answer(activity, request);
    }

    /**
     * Only a failed page shows the offline panel; a failed image or script inside it changes
     * nothing.
     */
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            // The flag is set before the panel shows, so the onPageFinished that follows knows
            // this load failed.
            activity.hasError = true;
            activity.offlineLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A load that failed also finishes: then home is tried again in 5 s (DelayedAction kind 0,
     * skipped if a newer load fails meanwhile), replacing a retry still pending. A load that did
     * not fail hides the panel.
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        if (activity.hasError) {
            // Clearing the flag here means the retry's own load starts clean, and its later finish
            // decides the panel again.
            activity.hasError = false;
            activity.mainHandler.removeCallbacks(retry);
            activity.mainHandler.postDelayed(retry, 5000L);
        } else {
            activity.offlineLayout.setVisibility(View.GONE);
        }
    }
}
