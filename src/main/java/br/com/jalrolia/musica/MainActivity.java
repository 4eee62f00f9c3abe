/*
 * Hosts a web-based music player in a full-screen WebView, layered under an offline panel and a
 * startup splash, and wires it to native helpers. onCreate builds an HTTP client and audio cache,
 * exposes an AudioBridge to page JavaScript, builds all three layers in code, loads or restores
 * the page, and posts delayed and startup tasks to a shared main-thread Handler. The public fields
 * are shared with helpers that receive this activity. onResume, onBackPressed and onDestroy react
 * to the splash, fullscreen and update state, and onDestroy cancels everything queued on the
 * Handler.
 */
package br.com.jalrolia.musica;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import unnamed.AppStartTask;
import unnamed.ApkUpdater;
import unnamed.AudioBridge;
import unnamed.AudioCache;
import unnamed.ClickHandler;
import unnamed.DownloadClient;
import unnamed.HttpClient;
import unnamed.HttpConfigBuilder;
import unnamed.MediaSessionHandler;
import unnamed.MusicWebViewClient;
import unnamed.ServiceWorkerHandler;
import unnamed.SplashTimeoutTask;
import unnamed.TimeoutHelper;

public class MainActivity extends Activity {

    /**
     * Used by the root, WebView and both overlays, so no contrasting edge shows while layers
     * change visibility.
     */
    public static final int BG_COLOR = Color.parseColor("#030303");
    public static final int ACCENT_COLOR = Color.parseColor("#FF3B3B");

    /**
     * These fields are public so the helper objects built with this activity can reach the views
     * and state.
     */
    public WebView webView;
    public FrameLayout rootLayout;
    public LinearLayout offlineLayout;
    public LinearLayout splashLayout;
    public ApkUpdater apkUpdater;
    public AudioBridge nativeBridge;
    public AlertDialog dialog;
    public ProgressBar progressBar;
    public TextView progressText;
    /**
     * Nothing in this class assigns hasError or isFullscreen; isFullscreen gates the APK install
     * in onResume and disables back navigation.
     */
    public boolean hasError;
    public boolean isFullscreen;
    
    /**
     * It is bound to the main looper, so posted tasks run on the UI thread; onDestroy clears every
     * pending callback on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted once at the end of onCreate, after all views and apkUpdater exist.
     */
    public final AppStartTask startTask = new AppStartTask(this, 0);

    /**
     * Rounds to the nearest pixel; for example, 24 dp at density 2.75 gives 66 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * A null, about: or data: URL means no real page is showing, so the home URL is loaded fresh;
     * otherwise the current page is reloaded in place.
     */
    public final void loadHome() {
        String topUrl = webView.getUrl();
        
        if (topUrl == null || topUrl.startsWith("about:") || topUrl.startsWith("data:")) {
            webView.loadUrl("https://sonoria.example/youtube/?acesso=YOUR_ACCESS_KEY");
        } else {
            webView.reload();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Stays "?" if the package lookup throws, so the splash and user agent still get a value.
        String packageVersion = "?";
        try {
            packageVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ex) {}
        final String versionName = packageVersion;

        HttpConfigBuilder builder = new HttpConfigBuilder();
        // Separate limits for connecting, reading and the whole call, with retry on failure.
        builder.connectTimeout = TimeoutHelper.toMillis(20L, TimeUnit.SECONDS);
        builder.readTimeout = TimeoutHelper.toMillis(40L, TimeUnit.SECONDS);
        builder.callTimeout = TimeoutHelper.toMillis(3L, TimeUnit.MINUTES);
        builder.retryOnFailure = true;
        HttpClient client = new HttpClient(builder);

        // The cache shares the configured client and keeps its files in the app cache directory.
        AudioCache cache = new AudioCache(client, getCacheDir());

        nativeBridge = new AudioBridge(MainActivity.this, cache, versionName);

        // FrameLayout draws children in the order they are added, so the WebView sits at the
        // bottom, the offline panel above it, and the splash on top.
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(BG_COLOR);
        setContentView(rootLayout);

        webView = new WebView(this);
        webView.setBackgroundColor(BG_COLOR);
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Lets the page start audio without a tap, which scripted playback needs.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Mixed content is blocked and file access is off, so the page cannot load HTTP or local
        // files.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(false);
        // Appends the app version so the server can tell this app and its version apart from a
        // plain browser.
        webSettings.setUserAgentString(
                webSettings.getUserAgentString() + " MusicaSonoriaApp/" + versionName);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        
        // The bridge appears to page JavaScript as window.SonoriaNativo; it is added before any
        // loadUrl so the first page sees it.
        webView.addJavascriptInterface(nativeBridge, "SonoriaNativo");
        
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new MusicWebViewClient(this));
        
        // Any exception while setting the service worker client is swallowed, so startup continues
        // without it.
        try {
            ServiceWorkerController.getInstance().setServiceWorkerClient(
                    new ServiceWorkerHandler(MainActivity.this));
        } catch (Exception ex) {}
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        offlineLayout = new LinearLayout(this);
        offlineLayout.setOrientation(LinearLayout.VERTICAL);
        offlineLayout.setGravity(Gravity.CENTER);
        offlineLayout.setBackgroundColor(BG_COLOR);
        // Clickable so touches on the panel do not fall through to the WebView underneath.
        offlineLayout.setClickable(true);
        offlineLayout.setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24));

        TextView offlineTitle = new TextView(this);
        offlineTitle.setText("Sem conexão");
        offlineTitle.setTextColor(Color.WHITE);
        offlineTitle.setTextSize(22);
        offlineTitle.setTypeface(Typeface.DEFAULT_BOLD);
        offlineTitle.setGravity(Gravity.CENTER);
        offlineLayout.addView(offlineTitle);

        TextView offlineText = new TextView(this);
        offlineText.setText("Não consegui abrir o Música Sonoria. Confira a internet; vou tentar de novo sozinho.");
        offlineText.setTextColor(Color.parseColor("#AAAAAA"));
        offlineText.setGravity(Gravity.CENTER);
        offlineText.setPadding(0, dpToPx(10), 0, dpToPx(20));
        offlineLayout.addView(offlineText);

        Button btnRetry = new Button(this);
        btnRetry.setText("Tentar de novo");
        btnRetry.setAllCaps(false);
        btnRetry.setTextColor(Color.WHITE);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(ACCENT_COLOR);
        btnBg.setCornerRadius(dpToPx(24));
        btnRetry.setBackground(btnBg);
        btnRetry.setPadding(dpToPx(28), 0, dpToPx(28), 0);
        // The same ClickHandler class serves the splash link below; the second argument selects
        // the action.
        btnRetry.setOnClickListener(new ClickHandler(this, 0));
        offlineLayout.addView(btnRetry, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(48)));
        // Starts hidden; only the WebView and splash are visible at launch.
        offlineLayout.setVisibility(View.GONE);
        rootLayout.addView(offlineLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        splashLayout = new LinearLayout(this);
        splashLayout.setOrientation(LinearLayout.VERTICAL);
        splashLayout.setGravity(Gravity.CENTER);
        splashLayout.setBackgroundColor(BG_COLOR);
        // Clickable to absorb touches meant for the page until the splash goes away.
        splashLayout.setClickable(true);

        ImageView splashIcon = new ImageView(this);
        splashIcon.setImageResource(R.mipmap.ic_launcher);
        splashLayout.addView(splashIcon, new LinearLayout.LayoutParams(dpToPx(112), dpToPx(112)));

        TextView splashTitle = new TextView(this);
        splashTitle.setText("Música Sonoria");
        splashTitle.setTextColor(Color.WHITE);
        splashTitle.setTextSize(24);
        splashTitle.setTypeface(Typeface.DEFAULT_BOLD);
        splashTitle.setPadding(0, dpToPx(18), 0, dpToPx(4));
        splashLayout.addView(splashTitle);

        TextView splashVersion = new TextView(this);
        splashVersion.setText("Versão " + versionName);
        splashVersion.setTextColor(Color.parseColor("#888888"));
        splashVersion.setTextSize(13);
        splashLayout.addView(splashVersion);

        TextView splashMadeBy = new TextView(this);
        splashMadeBy.setText("Desenvolvido por Sonoria");
        splashMadeBy.setTextColor(ACCENT_COLOR);
        splashMadeBy.setTextSize(15);
        splashMadeBy.setPadding(dpToPx(16), dpToPx(28), dpToPx(16), dpToPx(12));
        splashMadeBy.setOnClickListener(new ClickHandler(this, 1));
        splashLayout.addView(splashMadeBy);

        rootLayout.addView(splashLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Fires 1.6 seconds later on the main thread unless onDestroy removes it first.
        mainHandler.postDelayed(new SplashTimeoutTask(this, 0), 1600L);

        // A static hook read from elsewhere; onDestroy resets it to null so it does not keep a
        // destroyed activity alive.
        ServicoMusica.controller = new MediaSessionHandler(this);
        
        // After recreation the WebView's saved history is restored instead of reloading the home
        // page.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl("https://sonoria.example/youtube/?acesso=YOUR_ACCESS_KEY");
        }

        // The notification permission only needs a runtime request on Android 13 and later;
        // request code 1 identifies it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
        
        DownloadClient downloader = new DownloadClient(this);
        apkUpdater = new ApkUpdater(this, downloader);
        // Clear downloaded APK files left in the cache
        File apkDir = new File(getCacheDir(), "apk");
        File[] oldApks = apkDir.listFiles();
        // listFiles returns null when the directory is missing, and each delete result is ignored.
        if (oldApks != null) for (File old : oldApks) old.delete();
        mainHandler.post(startTask);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate to keep WebView history across recreation.
        webView.saveState(outState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Starts the install only when a downloaded APK still exists and no install has begun, so
        // returning to the app does not repeat it.
        if (isFullscreen && apkUpdater != null && apkUpdater.apkFile != null
                && apkUpdater.apkFile.exists() && !apkUpdater.installStarted) {
            apkUpdater.install();
        }
        // Runs an update check on every resume with the argument false.
        if (apkUpdater != null) apkUpdater.checkForUpdate(false);
    }

    @Override
    public final void onBackPressed() {
        // Back first dismisses the splash, does nothing in fullscreen, then walks page history.
        if (splashLayout != null && splashLayout.getVisibility() == View.VISIBLE) {
            splashLayout.setVisibility(View.GONE);
            return;
        }
        
        if (isFullscreen) return;
        
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // Sends the task to the background instead of finishing, so the activity and its
            // playback keep running.
            moveTaskToBack(true);
        }
    }

    @Override
    public final void onDestroy() {
        // Cancels the splash timeout and the startup task if still pending, so they never touch
        // destroyed views.
        mainHandler.removeCallbacksAndMessages(null);
        ServicoMusica.controller = null;
        if (dialog != null) dialog.dismiss();
        // Destroyed after the handler and static hook are cleared, since queued tasks or the hook
        // could still reach it.
        webView.destroy();
        super.onDestroy();
    }
}
