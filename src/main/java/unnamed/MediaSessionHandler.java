/*
 * Carries native control actions into the loaded page by evaluating a JavaScript snippet in
 * MainActivity's WebView.
 */
package unnamed;

import org.json.JSONObject;

import br.com.jalrolia.musica.MainActivity;

/**
 * The controller ServicoMusica forwards notification and media button actions to. Each action
 * reaches the page as a call to window.sonoriaControle(action).
 */
public final class MediaSessionHandler {
    public final MainActivity activity;

    public MediaSessionHandler(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Main thread only: "play", "pause", "anterior" or "proxima".
     */
    public final void dispatch(String action) {
        // The && guard makes the call do nothing when the page has not defined sonoriaControle.
        // JSONObject.quote turns the action into a quoted, escaped JS string literal.
        activity.webView.evaluateJavascript("window.sonoriaControle && window.sonoriaControle("
                + JSONObject.quote(action) + ")", null);
    }
}
