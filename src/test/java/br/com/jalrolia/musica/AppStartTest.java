/*
 * Robolectric smoke tests. The activity starts with the splash showing its version text, the home
 * URL loaded and the SonoriaNativo JavaScript interface attached. The service, once created, holds
 * an active media session.
 */
package br.com.jalrolia.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.SessionImpl;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void activityShowsSplashAndLoadsHomeWithBridge() {
        // setup drives the activity through create, start and resume before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.splashLayout.getVisibility());
        // Child 2 of the splash layout is the version text, so reordering the splash children
        // breaks this check.
        assertEquals("Versão 1.0.0", ((TextView) activity.splashLayout.getChildAt(2)).getText().toString());
        assertEquals("https://sonoria.example/youtube/?acesso=YOUR_ACCESS_KEY",
                shadowOf(activity.webView).getLastLoadedUrl());
        // The bridge must be registered before the page loads for the page to see it.
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("SonoriaNativo"));
    }

    @Test
    public void serviceActivatesItsMediaSession() {
        ServicoMusica service = Robolectric.buildService(ServicoMusica.class).create().get();
        // The holder's first slot is the SessionImpl, as SessionHolder describes.
        assertTrue(((SessionImpl) service.sessionHolder.first).session.isActive());
    }
}
