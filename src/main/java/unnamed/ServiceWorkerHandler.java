/*
 * Installed as the service worker client, so worker fetches get the same answer as page fetches.
 */
package unnamed;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import br.com.jalrolia.musica.MainActivity;

/**
 * Requests made by the page's service worker follow the page's own audio rule.
 */
public final class ServiceWorkerHandler extends ServiceWorkerClient {
    public final MainActivity activity;

    public ServiceWorkerHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        // A null from answer lets the worker's request go to the network.
        return MusicWebViewClient.answer(activity, request);
    }
}
