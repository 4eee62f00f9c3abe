/*
 * Tests audio served to the page through MainActivity's WebViewClient. The first setUp writes a
 * 1.3 MB random file into a temp dir, starts StandInServer on that dir and sets the youtube.base
 * system property to its address; video then writes an id's JSON listing its streams. Requests for
 * the audio URL are built by hand and passed to shouldInterceptRequest, and the responses, the
 * files in the cache's audio dir and the SonoriaNativo JavaScript interface are checked for
 * download and serving, 502 errors, cache trimming, saving into Downloads, byte ranges, stream
 * choice and recovery from a cut transfer.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import br.com.jalrolia.musica.MainActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import youtube.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Static and set once, shared by every test; later tests add files and contexts to the same
     * dir and server.
     */
    static File yt;
    static HttpServer server;
    static final byte[] big = new byte[1_300_000];
    /**
     * A new activity is built for each test.
     */
    MainActivity a;

    @Before
    public void setUp() throws IOException {
        if (server == null) {
            yt = Files.createTempDirectory("yt").toFile();
            // Fixed seed 7, so the same bytes every run.
            new Random(7).nextBytes(big);
            Files.write(new File(yt, "big.m4a").toPath(), big);
            server = StandInServer.start(0, yt);
            System.setProperty("youtube.base", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // watch data of id naming these streams
    static void video(String id, String... streams) throws IOException {
        // Writes id.json; a later call for the same id overwrites it and a test may delete it.
        Files.writeString(new File(yt, id + ".json").toPath(),
                "{\"title\":\"T\",\"audio\":[" + String.join(",", streams) + "]}");
    }

    static String s(String url, String format, int kbps, String extra) {
        // extra is pasted inside the object as is, so it must begin with a comma.
        return "{\"url\":\"" + url + "\",\"format\":\"" + format + "\",\"bitrate\":" + kbps + extra + "}";
    }

    static WebResourceRequest req(String id, String method, String range) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://sonoria.example/youtube/audio?id=" + id); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            // The header is keyed as lower-case "range"; with no range the map is empty.
            public Map<String, String> getRequestHeaders() { return range == null ? Map.of() : Map.of("range", range); }
        };
    }

    // the page's request, through the WebViewClient MainActivity installed
    WebResourceResponse get(String id, String method, String range) {
        return shadowOf(a.webView).getWebViewClient().shouldInterceptRequest(a.webView, req(id, method, range));
    }

    AudioBridge bridge() {
        return (AudioBridge) shadowOf(a.webView).getJavascriptInterface("SonoriaNativo");
    }

    static byte[] body(WebResourceResponse r) throws IOException {
        return r.getData().readAllBytes();
    }

    static File sparse(File dir, String name, long mib, long time) throws IOException {
        File f = new File(dir, name);
        // setLength makes the file mib × 2^20 bytes without writing data, e.g. 250 gives
        // 262144000.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(mib << 20); }
        // Fixed modification times give a fixed age order: p.part oldest, then old1234.m4a, then
        // young12.webm.
        f.setLastModified(time);
        return f;
    }

    @Test
    public void audioIsDownloadedAndServed() throws IOException {
        video("vid0001", s("big.m4a?c=ANDROID", "M4A", 128, ""));
        WebResourceResponse r = get("vid0001", "GET", null);
        assertEquals(200, r.getStatusCode());
        assertArrayEquals(big, body(r));
        assertEquals("m4a", r.getResponseHeaders().get("X-Audio-Formato"));
        // Responses carry the audio format and a wildcard CORS header.
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        // The download is cached as id plus extension under cache/audio.
        assertTrue(new File(a.getCacheDir(), "audio/vid0001.m4a").isFile());
        // An OPTIONS request is answered with 204.
        assertEquals(204, get("vid0001", "OPTIONS", null).getStatusCode());
        // the service worker's request follows the same rule
        assertArrayEquals(big, body(new ServiceWorkerHandler(a).shouldInterceptRequest(req("vid0001", "GET", null))));
    }

    @Test
    public void errorsReachThePageAs502() throws IOException {
        video("nostream", s("big.m4a", "M4A", 128, ",\"delivery\":\"DASH\""));
        video("deadsrv", s("missing.m4a", "M4A", 128, ""));
        // "a/b" is a malformed id, unknown1 has no JSON, nostream offers only a DASH stream, and
        // deadsrv names a file the server lacks.
        for (String id : new String[] {"a/b", "nostream", "unknown1", "deadsrv"}) {
            WebResourceResponse r = get(id, "GET", null);
            assertEquals(502, r.getStatusCode());
            String text = new String(body(r), UTF_8);
            assertTrue(text.startsWith("Falha ao extrair o áudio no aparelho: "));
            // no stream or a bad id is a failure of its own, not a crash
            assertFalse(text, text.contains("NullPointerException"));
        }
        // No partial or empty file is left in the audio cache after the failures.
        assertEquals(0, new File(a.getCacheDir(), "audio").list().length);
    }

    @Test
    public void cacheIsTrimmedOldestFirstAndServedOffline() throws IOException {
        File dir = new File(a.getCacheDir(), "audio");
        // 450 MiB of older files already sit in the cache before the new download is added.
        File part = sparse(dir, "p.part", 100, 1000_000), old = sparse(dir, "old1234.m4a", 250, 2000_000),
                young = sparse(dir, "young12.webm", 100, 3000_000);
        video("vid0003", s("big.m4a", "M4A", 128, ""));
        get("vid0003", "GET", null);
        // The completed old file is removed while the .part file and the younger file stay.
        assertFalse(old.exists());
        assertTrue(part.exists() && young.exists());
        // With the JSON gone the second request can only be answered from the cache.
        new File(yt, "vid0003.json").delete();
        assertArrayEquals(big, body(get("vid0003", "GET", null)));
    }

    @Test
    public void salvarArquivoCopiesIntoDownloads() throws IOException {
        video("vid0004", s("big.m4a", "M4A", 128, ""));
        get("vid0004", "GET", null);
        ShadowContentResolver cr = shadowOf(a.getApplication().getContentResolver());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i <= 2; i++) // the ids inserts get
            cr.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, i), out);
        // Slash and colon in the name become underscores: "A/B: c" is saved as "A_B_ c.m4a".
        assertEquals("ok", bridge().salvarArquivo("vid0004", "A/B: c"));
        assertArrayEquals(big, out.toByteArray());
        // A blank name falls back to the id, giving "vid0004.m4a".
        assertEquals("ok", bridge().salvarArquivo("vid0004", " "));
        assertEquals("A_B_ c.m4a", cr.getInsertStatements().get(0).getContentValues().get("_display_name"));
        assertEquals("vid0004.m4a", cr.getInsertStatements().get(1).getContentValues().get("_display_name"));
        // An id never downloaded returns a message instead of "ok".
        assertEquals("O áudio ainda não foi baixado neste aparelho.", bridge().salvarArquivo("vid0005", "x"));
    }

    @Test
    public void versaoIsTheManifestVersion() {
        assertEquals("1.0.0", bridge().versao());
    }

    /**
     * from is inclusive and to exclusive, as in Arrays.copyOfRange.
     */
    void range(String range, int code, String contentRange, int from, int to) throws IOException {
        WebResourceResponse r = get("vid0006", "GET", range);
        assertEquals(code, r.getStatusCode());
        assertEquals(contentRange, r.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(big, from, to), body(r));
    }

    @Test
    public void rangesAreParsed() throws IOException {
        video("vid0006", s("big.m4a", "M4A", 128, ""));
        int n = big.length;
        // bytes=10-19 gives the ten bytes 10 through 19.
        range("bytes=10-19", 206, "bytes 10-19/" + n, 10, 20);
        range("bytes=" + (n - 100) + "-", 206, "bytes " + (n - 100) + "-" + (n - 1) + "/" + n, n - 100, n);
        range("bytes=-5", 206, "bytes " + (n - 5) + "-" + (n - 1) + "/" + n, n - 5, n);
        // An end past the file is clamped to n - 1.
        range("bytes=5-99999999", 206, "bytes 5-" + (n - 1) + "/" + n, 5, n);
        // An unparsable range is ignored: whole file, status 200, no Content-Range.
        range("bytes=x-", 200, null, 0, n);
        range("bytes=" + n + "-", 416, "bytes */" + n, 0, 0);
    }

    @Test
    public void m4aThenOriginalThenBitrateIsChosen() throws IOException {
        for (String f : new String[] {"w.webm", "d.m4a", "lo.m4a", "hi.m4a", "dash.m4a", "o.webm"})
            Files.writeString(new File(yt, f).toPath(), f);
        video("vid0007", s("w.webm", "WEBM", 320, ""), s("d.m4a", "M4A", 256, ",\"track\":\"DUBBED\""),
                s("lo.m4a", "M4A", 64, ",\"track\":\"ORIGINAL\""), s("hi.m4a", "M4A", 128, ""),
                s("dash.m4a", "M4A", 500, ",\"delivery\":\"DASH\""));
        // webm is passed over while an M4A exists, the DASH and dubbed streams are skipped, and
        // hi.m4a at 128 wins over lo.m4a at 64.
        assertEquals("hi.m4a", new String(body(get("vid0007", "GET", null)), UTF_8));
        // With no M4A, the unmarked o.webm at 32 is chosen over the dubbed stream at 64, and the
        // response adds the sem-m4a warning.
        video("vid0008", s("w.webm", "WEBM", 64, ",\"track\":\"DUBBED\""), s("o.webm", "WEBM", 32, ""));
        WebResourceResponse r = get("vid0008", "GET", null);
        assertEquals("o.webm", new String(body(r), UTF_8));
        assertEquals("webm", r.getResponseHeaders().get("X-Audio-Formato"));
        assertEquals("sem-m4a", r.getResponseHeaders().get("X-Audio-Aviso"));
    }

    @Test
    public void aFailedRangeIsRolledBackAndRetried() throws IOException {
        new File(yt, "flaky").mkdir();
        Files.write(new File(yt, "flaky/big.m4a").toPath(), big);
        // Allows exactly one cut transfer.
        int[] fails = {1};
        server.createContext("/flaky/", ex -> {
            // Requests starting at byte 0 always succeed; the first later range is cut, and each
            // one after it decrements fails.
            if (ex.getRequestHeaders().getFirst("Range").startsWith("bytes=0-") || fails[0]-- <= 0) {
                new StandInServer(yt).handle(ex);
                return;
            }
            ex.sendResponseHeaders(206, 0); // cut off after 1000 bytes
            ex.getResponseBody().write(big, 0, 1000);
            ex.getResponseBody().flush();
            // The exception ends the exchange before the chunked body completes, so the client
            // gets a truncated transfer.
            throw new IOException("cut");
        });
        video("vid0009", s("flaky/big.m4a", "M4A", 128, ""));
        assertArrayEquals(big, body(get("vid0009", "GET", null)));
        // -1 means exactly two ranges started past byte 0: the cut one and its retry.
        assertEquals(-1, fails[0]);
    }
}
