/*
 * Tests the HttpCall and HttpClient stack against loopback servers: call builds a client from an
 * HttpConfigBuilder, adds an X-Eco header to the request and executes it. Checks cover a header
 * and body round trip with an error status, callTimeout ending a call to a server that never
 * answers, a failed TLS connect tried twice with retryOnFailure and once without, and refusal of
 * bad timeouts and URL schemes.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class HttpCallTest {
    /** A loopback server, left to end with the test JVM. */
    static String serve(HttpHandler handler) throws IOException {
        // Port 0 picks a free port; the server is never stopped.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static Response call(HttpConfigBuilder config, RequestBuilder b) throws IOException {
        return new HttpCall(new HttpClient(config), b.addHeader("X-Eco", "oi").build()).execute();
    }

    @Test
    public void sendsHeadersAndBodyAndReadsAnErrorResponse() throws Exception {
        RequestBuilder b = new RequestBuilder().setUrl(serve(x -> {
            byte[] got = x.getRequestBody().readAllBytes();
            // Echoes X-Eco joined with Content-Type, so the client sees "oitext/plain".
            x.getResponseHeaders().add("X-Got", x.getRequestHeaders().getFirst("X-Eco") + x.getRequestHeaders().getFirst("Content-Type"));
            // A 404 that still has a body, to show error bodies are read.
            x.sendResponseHeaders(404, got.length);
            x.getResponseBody().write(got);
            x.close();
        }));
        b.method = "POST";
        b.body = new RequestContent("olá".getBytes(UTF_8), "text/plain");
        try (Response r = call(new HttpConfigBuilder(), b)) {
            assertEquals(404, r.code);
            // The header is found though looked up as "x-GOT", so lookup ignores case.
            assertEquals("oitext/plain", Response.header(r, "x-GOT"));
            assertNull(Response.header(r, "X-Nada"));
            // "olá" is 4 bytes in UTF-8 because á takes two.
            assertEquals(4, r.body.contentLength());
            assertEquals("olá", r.body.string());
        }
    }

    @Test
    public void callTimeoutCutsAStalledServer() throws Exception {
        // The handler never answers.
        String url = serve(x -> { });
        HttpConfigBuilder config = new HttpConfigBuilder();
        config.callTimeout = 300;
        long start = System.currentTimeMillis();
        assertThrows(IOException.class, () -> call(config, new RequestBuilder().setUrl(url)));
        // Must end in under half the read timeout, so the 300 ms call timeout, not the read
        // timeout, cut it.
        assertTrue(System.currentTimeMillis() - start < config.readTimeout / 2);
    }

    @Test
    public void failedConnectIsTriedAgainOnlyWithRetryOnFailure() throws Exception {
        // Each TLS handshake meets a closed socket: connect fails once counted.
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        AtomicInteger attempts = new AtomicInteger();
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = ss.accept();
                    attempts.incrementAndGet();
                    // Closing right after accept makes each TLS handshake fail.
                    s.close();
                }
            } catch (IOException ignored) {
            }
        }).start();
        HttpConfigBuilder config = new HttpConfigBuilder();
        // The default config makes 2 attempts; with retryOnFailure off, 1.
        for (int expected : new int[] {2, 1}) {
            attempts.set(0);
            assertThrows(IOException.class, () -> call(config, new RequestBuilder().setUrl("https://127.0.0.1:" + ss.getLocalPort() + "/")));
            assertEquals(expected, attempts.get());
            config.retryOnFailure = false;
        }
        ss.close();
    }

    @Test
    public void badSettingsAreRefused() {
        assertEquals(180000, TimeoutHelper.toMillis(3, TimeUnit.MINUTES));
        assertThrows(IllegalArgumentException.class, () -> TimeoutHelper.toMillis(-1, TimeUnit.SECONDS));
        // Integer.MAX_VALUE + 1 ms is past the int range and refused.
        assertThrows(IllegalArgumentException.class, () -> TimeoutHelper.toMillis(Integer.MAX_VALUE + 1L, TimeUnit.MILLISECONDS));
        // An ftp URL is refused when set.
        assertThrows(IllegalArgumentException.class, () -> new RequestBuilder().setUrl("ftp://127.0.0.1/x"));
    }
}
