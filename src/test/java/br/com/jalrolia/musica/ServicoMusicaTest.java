/*
 * Drives ServicoMusica the way the app does: a state string goes to MainActivity's
 * nativeBridge.tocando, the start intent that produces is taken from the shadow application and
 * handed to a ServiceController, and the asserts then read the foreground notification, the
 * SessionImpl in sessionHolder and the last JavaScript evaluated in the WebView. The controller sc
 * is shared within a test: the first send creates the service, later sends give the same instance
 * a new intent, and stop destroys whatever is left. Helpers run the main looper while real time
 * passes, so results posted from other threads, such as cover downloads, get executed before
 * anything is checked.
 */
package br.com.jalrolia.musica;

import static android.media.MediaMetadata.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import unnamed.SessionImpl;

@RunWith(RobolectricTestRunner.class)
public class ServicoMusicaTest {
    /**
     * JUnit builds a new test instance for every test, so each test gets a freshly set-up
     * MainActivity with its own bridge and WebView.
     */
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Null until the first send; tests that destroy the service set it back to null so the next
     * send builds a new service instead of reusing a destroyed controller.
     */
    ServiceController<ServicoMusica> sc;

    @After
    public void stop() {
        // Destroys the service a test left running, so no service or its pending timers outlive
        // the test.
        if (sc != null) sc.destroy();
    }

    /** A state through the bridge; the start it makes is delivered to the service. */
    ServicoMusica send(String state) {
        // The bridge call, not the test, decides whether a start intent exists; the next line pops
        // it, and it is null when the bridge started nothing.
        app.get().nativeBridge.tocando(state);
        Intent start = shadowOf(app.get().getApplication()).getNextStartedService();
        // Later sends swap the intent on the existing controller, so the same service instance
        // receives another onStartCommand, as a running service would.
        if (sc == null) sc = Robolectric.buildService(ServicoMusica.class, start).create();
        else sc.withIntent(start);
        // Calls onStartCommand with flags 0 and start id 1, then get() returns the service
        // instance for the asserts.
        return sc.startCommand(0, 1).get();
    }

    /**
     * Sleeps in 20 ms steps and drains the main looper after each; because it is a do-while,
     * idle(0) still sleeps once and drains once.
     */
    static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    String js() throws InterruptedException {
        // Pending main-looper work runs first, so a script the service posted is evaluated before
        // the last one is read.
        idle(0);
        return shadowOf(app.get().webView).getLastEvaluatedJavascript();
    }

    static Notification shown(ServicoMusica s) {
        // Only the notification from the most recent startForeground call, so after several states
        // the latest one is checked.
        return shadowOf(s).getLastForegroundNotification();
    }

    static SessionImpl session(ServicoMusica s) {
        // The first element of sessionHolder is cast to SessionImpl to reach its framework
        // session, metadata and playback state.
        return (SessionImpl) s.sessionHolder.first;
    }

    @Test
    public void playingStateStartsServiceWithNotificationAndSession() {
        // Seconds become milliseconds below: posicao 12.5 gives 12500 and duracao 200 gives
        // 200000.
        ServicoMusica s = send("{titulo:'Canção',artista:'Banda',tocando:true,posicao:12.5,duracao:200}");
        Notification n = shown(s);
        assertEquals(7, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("Canção", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Banda", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Anterior", n.actions[0].title);
        assertEquals("Pausar", n.actions[1].title);
        assertEquals("Próxima", n.actions[2].title);
        // While playing the notification carries FLAG_ONGOING_EVENT, so it cannot be swiped away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The session token in the extras is what ties the notification to this media session.
        assertEquals(session(s).session.getSessionToken(), n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals("Canção", session(s).metadata.frameworkMetadata.getString(METADATA_KEY_TITLE));
        assertEquals("Banda", session(s).metadata.frameworkMetadata.getString(METADATA_KEY_ARTIST));
        assertEquals(200000, session(s).metadata.frameworkMetadata.getLong(METADATA_KEY_DURATION));
        PlaybackState st = session(s).playbackState.mStateFwk;
        assertEquals(PlaybackState.STATE_PLAYING, st.getState());
        assertEquals(12500, st.getPosition());
        assertEquals(1f, st.getPlaybackSpeed(), 0);
        // The advertised transport actions are pinned to an exact value, so adding or dropping one
        // changes it.
        assertEquals(567, st.getActions());
    }

    @Test
    public void coverIsDownloadedScaledAndOnlyTheCurrentOneShows() throws Exception {
        // A 2:1 image, so any scaling must keep width at twice the height.
        BufferedImage image = new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // release holds back the velha.png response and late holds back tarde.png, so the test
        // decides when each old cover arrives.
        CountDownLatch release = new CountDownLatch(1), late = new CountDownLatch(1);
        // Counts finished responses for every path except nova.png, letting the test wait for
        // velha, falha and tarde.
        Semaphore served = new Semaphore(0);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without a thread pool the server runs handlers on one thread, and the blocked velha
        // request would also stall nova.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            if (path.equals("/velha.png")) {
                try { release.await(); } catch (InterruptedException e) { }
            }
            if (path.equals("/tarde.png")) {
                try { late.await(); } catch (InterruptedException e) { }
            }
            // falha.png gets a 404 with length -1, meaning no body.
            boolean ok = !path.equals("/falha.png");
            x.sendResponseHeaders(ok ? 200 : 404, ok ? png.size() : -1);
            if (ok) x.getResponseBody().write(png.toByteArray());
            x.close();
            if (!path.equals("/nova.png")) served.release();
        });
        server.start();
        // An unfinished state string; each send closes it with a path and the closing quote and
        // brace.
        String base = "{tocando:true,capa:'http://127.0.0.1:" + server.getAddress().getPort();
        ServicoMusica s = send(base + "/velha.png'}");
        send(base + "/nova.png'}");
        // Polls up to 100 times at 50 ms for nova's large icon to appear.
        for (int i = 0; i < 100 && shown(s).getLargeIcon() == null; i++) idle(50);
        // 800×400 fits 320 px (320 dp at density 1).
        assertEquals(320, session(s).metadata.frameworkMetadata.getBitmap(METADATA_KEY_ALBUM_ART).getWidth());
        // 400 × 320 / 800 = 160, the same 2:1 ratio.
        assertEquals(160, session(s).metadata.frameworkMetadata.getBitmap(METADATA_KEY_ALBUM_ART).getHeight());
        // velha is answered only now, after nova is current, so its bytes arrive out of order.
        release.countDown();
        send(base + "/falha.png'}");
        // Waits for velha and falha to be served, then idles so their results are posted and
        // handled.
        served.acquire(2);
        idle(300);
        // The older track's cover, arriving late, is dropped; the failed one leaves no cover.
        assertTrue(s.capaUrlImagem.endsWith("/nova.png"));
        assertNull(shown(s).getLargeIcon());
        assertFalse(session(s).metadata.frameworkMetadata.containsKey(METADATA_KEY_ALBUM_ART));
        // A cover arriving after the service stopped with its task brings nothing back.
        send(base + "/tarde.png'}");
        // The task is removed and the service destroyed while tarde.png is still held back.
        s.onTaskRemoved(null);
        sc.destroy();
        sc = null;
        late.countDown();
        // Waits until tarde's response is sent, then idles so any late result would have run.
        served.acquire();
        idle(300);
        // After the stop, the wake lock is not held and no notification remains.
        assertFalse(s.wakeLock.isHeld());
        assertEquals(0, shadowOf(s.getSystemService(NotificationManager.class)).size());
        server.stop(0);
    }

    @Test
    public void notificationActionsReachThePageAndPlayOpensTheApp() throws Exception {
        ServicoMusica s = send("{tocando:true}");
        // Expected page commands, in the order of the three notification buttons.
        String[] sent = {"anterior", "pause", "proxima"};
        for (int i = 0; i < 3; i++) {
            // The intent saved in each button's PendingIntent is handed straight to
            // onStartCommand, as a tap would deliver it.
            s.onStartCommand(shadowOf(shown(s).actions[i].actionIntent).getSavedIntent(), 0, 2);
            // The page receives the command as a quoted string argument in the evaluated call.
            assertTrue(js().contains("(\"" + sent[i] + "\")"));
        }
        send("{tocando:false}");
        // With the activity gone, the paused notification's middle button must open MainActivity.
        app.destroy();
        s.onStartCommand(shadowOf(shown(s).actions[1].actionIntent).getSavedIntent(), 0, 3);
        assertEquals(MainActivity.class.getName(),
                shadowOf(s.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sessionTransportAndMediaButtonReachThePage() throws Exception {
        ServicoMusica s = send("{tocando:true}");
        // What the system's media controls call on the session.
        ISessionCallback system = ReflectionHelpers.getField(session(s).session, "mCbStub");
        system.onPause("com.android.systemui", 0, 0);
        assertTrue(js().contains("\"pause\""));
        system.onPlay("com.android.systemui", 0, 0);
        assertTrue(js().contains("\"play\""));
        system.onNext("com.android.systemui", 0, 0);
        assertTrue(js().contains("\"proxima\""));
        system.onPrevious("com.android.systemui", 0, 0);
        assertTrue(js().contains("\"anterior\""));
        // A headset key: the manifest's receiver starts the service, whose controller hands the
        // key to the system, which hands it back to the session.
        app.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(s.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        // Runs the broadcast so the receiver starts the service.
        idle(0);
        Intent key = shadowOf(s.getApplication()).getNextStartedService();
        assertEquals(ServicoMusica.class.getName(), key.getComponent().getClassName());
        // The service answers the key intent with START_STICKY.
        assertEquals(Service.START_STICKY, s.onStartCommand(key, 0, 3));
        // The same key intent comes back as the button the system forwards; KEYCODE_MEDIA_NEXT
        // reaches the page as "proxima".
        system.onMediaButton("com.android.systemui", 0, 0, key, 0, null);
        assertTrue(js().contains("\"proxima\""));
    }

    @Test
    public void pausedServiceStopsAfterThirtyMinutesAndWithItsTask() {
        ServicoMusica s = send("{tocando:true}");
        // Pausing starts the 30-minute countdown.
        send("{tocando:false}");
        // Moves the main looper's clock forward 30 minutes, firing the auto-stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(s).isForegroundStopped());
        // The stopped service is destroyed and sc cleared, so the next send builds a new one.
        sc.destroy();
        sc = null;
        ServicoMusica t = send("{tocando:true}");
        NotificationManager nm = t.getSystemService(NotificationManager.class);
        // Notification id 7 is posted by the new service.
        assertNotNull(shadowOf(nm).getNotification(7));
        // Removing the task stops the service and also removes notification 7.
        t.onTaskRemoved(null);
        assertTrue(shadowOf(t).isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(7));
    }

    @Test
    public void stateRules() {
        // A paused state while the service is stopped starts nothing.
        app.get().nativeBridge.tocando("{tocando:false}");
        // Nothing is started, so there is no intent to pop.
        assertNull(shadowOf(app.get().getApplication()).getNextStartedService());
        // An empty title falls back to the default; a 0 duration is left out.
        ServicoMusica s = send("{titulo:'',tocando:true}");
        assertEquals("Música Exemplo", shown(s).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With no duracao the duration key is absent rather than 0.
        assertFalse(session(s).metadata.frameworkMetadata.containsKey(METADATA_KEY_DURATION));
        // Paused: the action becomes "Tocar" sending "play", and the notification can be swiped.
        send("{tocando:false}");
        Notification n = shown(s);
        assertEquals("Tocar", n.actions[1].title);
        // The middle button's saved intent carries "play" in its acao extra.
        assertEquals("play", shadowOf(n.actions[1].actionIntent).getSavedIntent().getStringExtra("acao"));
        // When paused, FLAG_ONGOING_EVENT is cleared, so the notification can be swiped.
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        // A new state before the 30 minutes cancels the auto-stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        send("{tocando:true}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        // 40 minutes have passed since the first pause without a stop, so the playing state
        // cancelled that timer.
        assertFalse(shadowOf(s).isStoppedBySelf());
    }
}
