/*
 * Robolectric tests of MainActivity's visible behavior. They cover the splash texts and timing,
 * the back-button order, the offline panel with its automatic and manual retries, the made-by
 * link, and the audio cache trim at start. Helpers launch the activity, advance the main looper by
 * a set time and fake WebResourceRequest objects.
 */
package br.com.jalrolia.musica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    static final String HOME = "https://sonoria.example/youtube/?acesso=YOUR_ACCESS_KEY";

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // a page (main frame) or sub-resource request; onReceivedError only asks isForMainFrame
    static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(ScreenTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> mainFrame);
    }

    @Test
    public void launchShowsSplashFor1600ms() {
        MainActivity a = launch();
        String texts = "";
        // Children 1 to 3 are the app name, version and credit, joined with a trailing bar.
        for (int i = 1; i < 4; i++) texts += ((TextView) a.splashLayout.getChildAt(i)).getText() + "|";
        assertEquals("Música Sonoria|Versão 1.0.0|Desenvolvido por Sonoria|", texts);
        assertTrue(a.webView.getSettings().getUserAgentString().endsWith(" MusicaSonoriaApp/1.0.0"));
        // 1400 then 200 ms brackets the 1600 ms delay: the splash is still visible just before it
        // and gone right after.
        idle(1400);
        assertEquals(View.VISIBLE, a.splashLayout.getVisibility());
        idle(200);
        assertEquals(View.GONE, a.splashLayout.getVisibility());
    }

    @Test
    public void backClosesSplashThenWalksHistoryThenMovesTaskBack() {
        MainActivity a = launch();
        ShadowWebView w = shadowOf(a.webView);
        w.setCanGoBack(true);
        // The first back only closes the splash, even though history is available.
        a.onBackPressed();
        assertEquals(View.GONE, a.splashLayout.getVisibility());
        assertEquals(0, w.getGoBackInvocations());
        a.onBackPressed();
        assertEquals(1, w.getGoBackInvocations());
        w.setCanGoBack(false);
        // With no history left, back moves the task to the background instead of finishing the
        // activity.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    @Test
    public void failedPageShowsOfflinePanelAndRetries() {
        MainActivity a = launch();
        WebViewClient c = shadowOf(a.webView).getWebViewClient();
        ShadowWebView w = shadowOf(a.webView);
        // A sub-resource failure leaves both the flag and the panel alone.
        c.onReceivedError(a.webView, request(false), null);
        assertFalse(a.hasError);
        assertEquals(View.GONE, a.offlineLayout.getVisibility());
        c.onReceivedError(a.webView, request(true), null);
        assertEquals(View.VISIBLE, a.offlineLayout.getVisibility());
        // This finish consumes the error and schedules a retry in 5 s.
        c.onPageFinished(a.webView, HOME);
        // a newer load fails before the automatic retry: that retry is skipped
        c.onReceivedError(a.webView, request(true), null);
        // The first retry comes due, sees the newer failure and does not reload.
        idle(5000);
        assertEquals(0, w.getReloadInvocations());
        // This finish consumes the second error and schedules a fresh 5 s retry.
        c.onPageFinished(a.webView, HOME);
        // 4999 then 1 ms shows the retry fires exactly at 5000 ms.
        idle(4999);
        assertEquals(0, w.getReloadInvocations());
        idle(1);
        assertEquals(1, w.getReloadInvocations());
        // The retry reloads but leaves the panel up; only a finish with no error hides it.
        assertEquals(View.VISIBLE, a.offlineLayout.getVisibility());
        c.onPageFinished(a.webView, HOME);
        assertEquals(View.GONE, a.offlineLayout.getVisibility());
        // "Tentar de novo": reload of a real page, the home address instead of a blank one
        View retry = a.offlineLayout.getChildAt(2);
        retry.performClick();
        // On a real page the button reloads, so the count goes from 1 to 2.
        assertEquals(2, w.getReloadInvocations());
        for (String blank : new String[] {"about:blank", "data:text/html,x"}) {
            // Blank and data pages are not reloaded; the button loads HOME instead.
            a.webView.loadUrl(blank);
            retry.performClick();
            assertEquals(HOME, w.getLastLoadedUrl());
        }
        assertEquals(2, w.getReloadInvocations());
        // failed loads in a row (taps on "Tentar de novo" offline) leave one automatic retry
        for (int i = 0; i < 3; i++) {
            c.onReceivedError(a.webView, request(true), null);
            c.onPageFinished(a.webView, HOME);
        }
        // Each finish replaced the earlier retry, so only one reload follows and the count goes
        // from 2 to 3.
        idle(5000);
        assertEquals(3, w.getReloadInvocations());
    }

    @Test
    public void madeByOpensLinkAndNoAppIsNoError() {
        MainActivity a = launch();
        View madeBy = a.splashLayout.getChildAt(3);
        // The first click opens the link in a viewer app.
        madeBy.performClick();
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://instagram.com/exemplo", link.getDataString());
        // checkActivities(true) makes starting an activity with no handler throw, as on a device
        // with no browser.
        shadowOf(a.getApplication()).checkActivities(true);
        // The test passes only if this click handles the missing app without throwing.
        madeBy.performClick();
    }

    @Test
    public void startTaskTrimsAudioCache() throws Exception {
        // The audio cache lives in cacheDir/audio.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "audio");
        dir.mkdirs();
        File old = new File(dir, "velho01.m4a"), young = new File(dir, "novo001.m4a");
        for (File f : new File[] {old, young}) {
            // Each file is 210 MB (210 << 20 bytes), 420 MB together.
            try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(210L << 20); }
        }
        // The older modification time makes velho01 the file to drop first.
        old.setLastModified(1000_000);
        launch();
        // The trim runs off the main thread, so the test polls for up to 5 s (500 × 10 ms).
        for (int i = 0; i < 500 && old.exists(); i++) Thread.sleep(10);
        assertFalse(old.exists());
        // One deletion is enough for the trim, so the newer file survives.
        assertTrue(young.exists());
    }
}
