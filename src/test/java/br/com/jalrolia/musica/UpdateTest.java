/*
 * Tests the in-app updater against a loopback JDK HttpServer that serves /update.json, naming a
 * version and an APK link, and /app.apk; ApkUpdater.updateUrl is pointed at it before each test
 * and restored after. Volatile statics choose the version and APK status the server returns and
 * count check and download requests, so tests can prove each happens once. Tests launch
 * MainActivity with or without install permission, wait while draining the main looper, and send
 * the installer's status broadcasts by hand to drive the progress row, retry button, permission
 * dialog and confirmation screen.
 */
package br.com.jalrolia.musica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import unnamed.ApkUpdater;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Saved so restoreUrl can put the real URL back after each test.
     */
    static final String DEFAULT_URL = ApkUpdater.updateUrl;
    /**
     * Started once and reused by every test in the class; base holds its address for building
     * URLs.
     */
    static HttpServer server;
    static String base;
    /**
     * 300000 bytes, all zero except the first two set in serve.
     */
    static final byte[] APK = new byte[300_000];
    static volatile String versao;
    /**
     * Volatile because the server's handler threads write these while the test thread reads them.
     */
    static volatile int apkCode, checks, downloads;

    static void reply(HttpExchange x, int code, byte[] body) throws IOException {
        // An empty body is sent with length -1, which means no body; 0 would mean a chunked
        // response.
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    @Before
    public void serve() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The first two bytes become 'P' and 'K', the zip signature that APK files start with.
            APK[0] = 'P';
            APK[1] = 'K';
            server.createContext("/update.json", x -> {
                // Counts every check request, so tests can prove a check is not repeated.
                checks++;
                reply(x, 200, ("{\"versao\":\"" + versao + "\",\"apk\":\"" + base + "/app.apk\"}").getBytes());
            });
            server.createContext("/app.apk", x -> {
                downloads++;
                reply(x, apkCode, apkCode == 200 ? APK : new byte[0]);
            });
            server.start();
        }
        // Reset per test: version 1.0.10 is newer than 1.0.0, and the APK is served with 200.
        ApkUpdater.updateUrl = base + "/update.json";
        versao = "1.0.10";
        apkCode = 200;
        checks = downloads = 0;
    }

    @After
    public void restoreUrl() {
        ApkUpdater.updateUrl = DEFAULT_URL;
    }

    static ActivityController<MainActivity> launch(boolean canInstall) {
        // Set before the activity is built, because launching it already starts a check.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(canInstall);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 seconds, before the final assert fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the system sends to the install session's receiver. */
    static void status(MainActivity a, int status, Intent extras) {
        // The status extra is put after the caller's extras, so it always wins over any status in
        // them.
        a.sendBroadcast(new Intent(ApkUpdater.INSTALL_STATUS).setPackage(a.getPackageName())
                .putExtras(extras).putExtra(PackageInstaller.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int sessions(MainActivity a) {
        return a.getPackageManager().getPackageInstaller().getAllSessions().size();
    }

    @Test
    public void newerVersionIsDownloadedAndCommittedOnce() throws Exception {
        ActivityController<MainActivity> c = launch(true);
        MainActivity a = c.get();
        // Launch already started a check; this extra call must not start a second one, as checks
        // stays 1 below.
        a.apkUpdater.checkForUpdate();
        // the session's status broadcast is sent when it is committed
        waitFor(() -> shadowOf(a.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> ApkUpdater.INSTALL_STATUS.equals(i.getAction())));
        // The progress row is inserted as the root layout's fourth child.
        assertSame(a.progressText.getParent(), a.rootLayout.getChildAt(3));
        assertEquals(100, a.progressBar.getProgress());
        assertEquals(new File(a.getCacheDir(), "apk"), a.apkUpdater.apkFile.getParentFile());
        // The saved file matches the served bytes exactly.
        assertArrayEquals(APK, Files.readAllBytes(a.apkUpdater.apkFile.toPath()));
        assertEquals(1, sessions(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        a.onBackPressed();
        // Back does not move the task to the background here.
        assertFalse(shadowOf(a).isTaskMovedToBack());
        // the system's confirmation screen, which the status brings, is opened
        status(a, PackageInstaller.STATUS_PENDING_USER_ACTION,
                new Intent().putExtra(Intent.EXTRA_INTENT, new Intent("CONFIRMAR")));
        assertEquals("CONFIRMAR", shadowOf(a).getNextStartedActivity().getAction());
        a.apkUpdater.checkForUpdate();
        // Another check and a pause and resume after the commit; the 300 ms sleep lets any stray
        // request arrive before counting.
        c.pause().resume();
        Thread.sleep(300);
        assertEquals(1, checks);
        assertEquals(1, downloads);
        assertEquals(1, sessions(a));
    }

    @Test
    public void sameOrOlderVersionShowsNothing() throws Exception {
        // One version equal to 1.0.0 and one older, neither newer.
        for (String v : new String[] {"1.0.0", "0.9.12"}) {
            versao = v;
            MainActivity a = launch(true).get();
            waitFor(() -> !a.apkUpdater.running);
            assertFalse(a.isFullscreen);
            // The root layout keeps its three children, so no progress row was added.
            assertEquals(3, a.rootLayout.getChildCount());
        }
        // Each of the two launches checks exactly once.
        assertEquals(2, checks);
    }

    @Test
    public void withoutPermissionSettingsOpenThenResumeInstallsOnce() throws Exception {
        ActivityController<MainActivity> c = launch(false);
        MainActivity a = c.get();
        waitFor(() -> a.dialog != null);
        a.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:br.com.jalrolia.musica", settings.getDataString());
        // No install session is created without the permission.
        assertEquals(0, sessions(a));
        // each resume without it shows the dialog again, in place of the one before
        c.pause().resume().pause().resume();
        // Only one dialog is showing after two resumes, so each one replaces the previous.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume().pause().resume();
        // Two resumes with the permission granted still create only one session.
        assertEquals(1, sessions(a));
    }

    @Test
    public void failedDownloadShowsMessageAndRetryChecksAgain() throws Exception {
        // The check succeeds but the APK download gets a 404.
        apkCode = 404;
        MainActivity a = launch(true).get();
        waitFor(() -> !a.apkUpdater.running);
        assertEquals("Não consegui atualizar: HTTP 404", a.progressText.getText().toString());
        // The retry button is the fourth child of the progress row.
        Button retry = (Button) ((ViewGroup) a.progressText.getParent()).getChildAt(3);
        assertEquals("Tentar de novo", retry.getText().toString());
        apkCode = 200;
        retry.performClick();
        waitFor(() -> a.apkUpdater.installStarted);
        // Retrying repeats the check as well as the download, so both counts reach 2.
        assertEquals(2, checks);
        assertEquals(2, downloads);
        // the user cancels the install: its message, and the retry installs again
        status(a, PackageInstaller.STATUS_FAILURE_ABORTED,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "cancelada"));
        // An aborted install clears installStarted so a retry may install again.
        assertFalse(a.apkUpdater.installStarted);
        assertEquals("Não consegui atualizar: cancelada", a.progressText.getText().toString());
        ((ViewGroup) a.progressText.getParent()).getChildAt(3).performClick();
        waitFor(() -> a.apkUpdater.installStarted);
        assertEquals(3, downloads);
        // Cleared so only the new confirmation is seen; the null after it shows it was started
        // just once.
        shadowOf(a).clearNextStartedActivities();
        status(a, PackageInstaller.STATUS_PENDING_USER_ACTION,
                new Intent().putExtra(Intent.EXTRA_INTENT, new Intent("CONFIRMAR")));
        assertEquals("CONFIRMAR", shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void versionsCompareAsNumbers() {
        // Parts compare as numbers: 10 > 9, though "10" sorts before "9" as text.
        assertTrue(ApkUpdater.isNewer("1.10", "1.9"));
        assertTrue(ApkUpdater.isNewer("1.0.1", "1.0"));
        assertFalse(ApkUpdater.isNewer("1.9", "1.10"));
        assertFalse(ApkUpdater.isNewer("1.2.0", "1.2.0"));
        // A missing part counts as 0, so 1.2 is not newer than 1.2.0.
        assertFalse(ApkUpdater.isNewer("1.2", "1.2.0"));
    }
}
