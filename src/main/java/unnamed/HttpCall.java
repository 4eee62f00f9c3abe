/*
 * Runs one HTTP exchange over HttpURLConnection. execute arms an optional call timeout, connects
 * with at most one retry, writes any body, gathers the status and headers, and hands the open
 * stream to a ResponseBody. The timer thread and the calling thread share connection and timedOut,
 * both volatile, so the timer can cut whichever attempt is current. The armed TimerTask either
 * goes into the StreamCodec with the body, or is cancelled here when there is no body or an
 * IOException escapes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

/** One request sent over HttpURLConnection with the settings of an HttpClient. */
public final class HttpCall {
    /** One daemon thread cuts every call whose call timeout passes. */
    public static final Timer TIMEOUTS = new Timer("HttpCall timeouts", true);

    public final HttpClient client;
    public final Request request;
    /** The current attempt's connection, the one the call timeout disconnects. */
    public volatile HttpURLConnection connection;
    public volatile boolean timedOut;

    public HttpCall(HttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    /**
     * Non-2xx codes do not throw: the caller checks the code. The call timeout runs until the
     * body is read or closed; when it passes, the connection is cut and the blocked step fails.
     */
    public final Response execute() throws IOException {
        TimerTask timeout = null;
        // A callTimeout of 0, the builder's default, arms no timer.
        if (client.callTimeout > 0) {
            timeout = new TimerTask() {
                @Override
                public void run() {
                    timedOut = true;
                    HttpURLConnection cut = connection;
                    if (cut != null) {
                        cut.disconnect();
                    }
                }
            };
            // The delay in milliseconds runs from here, so it also covers both connect attempts
            // and the upload.
            TIMEOUTS.schedule(timeout, client.callTimeout);
        }
        try {
            HttpURLConnection conn;
            try {
                conn = connect();
            } catch (IOException e) {
                // A failed connect is tried once more, unless the call is already out of time.
                if (!client.retryOnFailure || timedOut) {
                    throw e;
                }
                // A failure of this second connect is not caught here; it leaves through the outer
                // catch, which cancels the timer.
                conn = connect();
            }
            RequestContent content = (RequestContent) request.body;
            if (content != null) {
                try (OutputStream out = conn.getOutputStream()) {
                    // The whole body is held as bytes and written in one go; closing the stream
                    // ends the upload before the response is read.
                    out.write(content.bytes);
                }
            }
            int code = conn.getResponseCode();
            String message = conn.getResponseMessage();
            HeaderList headers = new HeaderList();
            // Field 0 is the status line, which has no name.
            for (int i = 0; conn.getHeaderField(i) != null; i++) {
                String name = conn.getHeaderFieldKey(i);
                if (name != null) {
                    headers.add(name, conn.getHeaderField(i));
                }
            }
            // From 400 up the body is on the error stream, and getErrorStream returns null when
            // there is none.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ResponseBody body = null;
            if (in != null) {
                // The timeout travels with the stream, so a stalled body read can still be cut.
                body = new ResponseBody(conn.getContentLengthLong(), new ChunkedSource(new StreamCodec(in, timeout)));
            } else if (timeout != null) {
                // Without a body nothing more can block, so the timer is stopped now.
                timeout.cancel();
            }
            return new Response(code, message, headers, body);
        } catch (IOException e) {
            if (timeout != null) {
                timeout.cancel();
            }
            throw e;
        }
    }

    /** A GET with the client's settings; a status other than 2xx is an IOException. */
    public static Response get(HttpClient client, String url) throws IOException {
        Response response = new HttpCall(client, new RequestBuilder().setUrl(url).build()).execute();
        // Integer division by 100 keeps the class: 204 passes, while 301 or 404 closes the
        // response and throws.
        if (response.code / 100 != 2) {
            response.close();
            throw new IOException("HTTP " + response.code);
        }
        return response;
    }

    /** Opens and connects one attempt with the client's timeouts, the headers and the body's type. */
    public final HttpURLConnection connect() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) ((WebUrl) request.url).url.openConnection();
        // Stored before any blocking step, so a timeout firing during this attempt disconnects
        // this connection and not an older one.
        connection = conn;
        conn.setConnectTimeout(client.connectTimeout);
        conn.setReadTimeout(client.readTimeout);
        conn.setRequestMethod((String) request.method);
        for (ValuePair pair : (HeaderList) request.headers) {
            // addRequestProperty keeps repeated names instead of replacing them.
            conn.addRequestProperty((String) pair.first, (String) pair.second);
        }
        RequestContent content = (RequestContent) request.body;
        if (content != null) {
            conn.setDoOutput(true);
            if (content.contentType != null) {
                conn.setRequestProperty("Content-Type", content.contentType);
            }
        }
        conn.connect();
        // A timeout that came while connecting could not cut it; connecting again would not stop.
        if (timedOut) {
            conn.disconnect();
            throw new InterruptedIOException("tempo esgotado");
        }
        return conn;
    }
}
