/*
 * Prints the splash texts, advances the main looper past the splash delay, then reports whether
 * the splash closed and which URL the WebView loaded.
 */
package br.com.jalrolia.musica;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): Robolectric launches MainActivity and this prints what the
 * screen shows. Not a test; surefire runs it only when named with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== Tela inicial ==");
        for (int i = 0; i < activity.splashLayout.getChildCount(); i++) {
            View child = activity.splashLayout.getChildAt(i);
            // Only text children are printed; images and other views are skipped.
            if (child instanceof TextView) System.out.println(((TextView) child).getText());
        }
        // 1600 ms is the splash delay, so after this idle the splash should print as closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        System.out.println("== Splash " + (activity.splashLayout.getVisibility() == View.VISIBLE
                ? "visível" : "fechado") + " ==");
        // The URL is read from the shadow, because the WebView under Robolectric records loads
        // without fetching pages.
        System.out.println("WebView: " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
