/*
 * Connects a WebView page to locally cached audio. serveRequest answers intercepted requests by
 * looking up the id query parameter in the AudioCache. It streams the file with CORS headers and
 * support for one byte range, and turns any failure into a 502 text reply. The JavaScript-callable
 * methods let the page copy a cached file into the shared Downloads folder, pass playback state on
 * to ServicoMusica, and read the version string given at construction. The store serves both
 * paths: serveRequest reads through getAudio, while salvarArquivo uses findCachedFile.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import br.com.jalrolia.musica.MainActivity;
import br.com.jalrolia.musica.ServicoMusica;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class AudioBridge {
    public final Context context;
    public final AudioCache store;
    public final String version;

    /**
     * Takes the application context from the activity; the later content-resolver and
     * ServicoMusica calls use it.
     */
    public AudioBridge(MainActivity activity, AudioCache audioCache, String appVersion) {
        this.context = activity.getApplicationContext();
        this.store = audioCache;
        this.version = appVersion;
    }

    public final WebResourceResponse serveRequest(WebResourceRequest request) {
        Uri uri = request.getUrl();
        HashMap<String, String> headers = new HashMap<>();
        // These headers go on every response, including the preflight, 416 and 502 replies, and
        // no-store keeps responses out of HTTP caches.
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Expose-Headers", "Content-Length, Content-Range, Accept-Ranges, X-Audio-Formato, X-Audio-Aviso");
        headers.put("Cache-Control", "no-store");
        // A CORS preflight is answered with an empty 204 before any cache lookup.
        if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
            headers.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
            headers.put("Access-Control-Allow-Headers", "*");
            return new WebResourceResponse("text/plain", "utf-8", 204, "No Content", headers, new ByteArrayInputStream(new byte[0]));
        }
        String queryParameter = uri.getQueryParameter("id");
        try {
            // A null result is thrown as an IOException so it takes the same 502 path as any other
            // failure.
            CachedAudio audio = this.store.getAudio(queryParameter);
            if (audio == null) {
                throw new IOException("áudio indisponível");
            }
            File file = audio.file;
            long length = file.length();
            headers.put("Accept-Ranges", "bytes");
            headers.put("X-Audio-Formato", audio.extension);
            // X-Audio-Aviso tells the page that the cached file is not M4A.
            if (!audio.isM4a) {
                headers.put("X-Audio-Aviso", "sem-m4a");
            }
            // end is the inclusive index of the last byte; for a 1000-byte file it starts at 999
            // and a range can only lower it.
            long end = length - 1L;
            Map<String, String> requestHeaders = request.getRequestHeaders();
            String range = null;
            if (requestHeaders != null) {
                // Header names are matched case-insensitively, and the first Range entry found is
                // the one used.
                Iterator<Map.Entry<String, String>> it = requestHeaders.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    if ("Range".equalsIgnoreCase(entry.getKey())) {
                        range = entry.getValue();
                        break;
                    }
                }
            }
            boolean partial = false;
            long start;
            if (range != null && range.startsWith("bytes=")) {
                // Only the first range of the header is served
                String[] parts = range.substring(6).split(",")[0].trim().split("-", 2);
                try {
                    // Worked examples for a 1000-byte file: bytes=-300 is a suffix range giving
                    // start 700 and end 999; bytes=100-199 gives 100..199; bytes=100- keeps end
                    // 999; an end past the file, as in 100-5000, is clamped to 999.
                    boolean suffix = parts[0].isEmpty();
                    partial = true;
                    if (suffix) {
                        start = Math.max(0L, length - Long.parseLong(parts[1]));
                    } else {
                        start = Long.parseLong(parts[0]);
                        if (parts.length > 1 && !parts[1].isEmpty()) {
                            end = Math.min(end, Long.parseLong(parts[1]));
                        }
                    }
                } catch (NumberFormatException unused) {
                    // Numbers that cannot be parsed fall back to the whole file with a plain 200
                    // response.
                    partial = false;
                    start = 0L;
                }
                // This check runs only when a Range header was sent; a start at or past the end,
                // which includes any range on an empty file, gets 416 with the total size in
                // Content-Range.
                if (start >= length) {
                    headers.put("Content-Range", "bytes */" + length);
                    return new WebResourceResponse(audio.mimeType, null, 416, "Range Not Satisfiable", headers, new ByteArrayInputStream(new byte[0]));
                }
            } else {
                start = 0L;
            }
            // The count is inclusive, so 100..199 gives 100; with no range it equals the whole
            // length.
            long count = end - start + 1L;
            headers.put("Content-Length", String.valueOf(count));
            FileInputStream stream = new FileInputStream(file);
            // skip may move fewer bytes than asked; a short skip counts as a failure instead of
            // serving data from the wrong offset.
            if (start > 0L && stream.skip(start) != start) {
                throw new IOException("falha ao posicionar");
            }
            // The positioned file stream is passed on together with count, the same figure
            // declared in Content-Length.
            LimitedInputStream limitedInputStream = new LimitedInputStream(stream, count);
            if (partial) {
                headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
                return new WebResourceResponse(audio.mimeType, null, 206, "Partial Content", headers, limitedInputStream);
            }
            return new WebResourceResponse(audio.mimeType, null, 200, "OK", headers, limitedInputStream);
        } catch (Throwable th) {
            // Any Throwable, whether from lookup, parsing or I/O, becomes a 502 whose body names
            // the exception class and its message, for example "IOException — áudio indisponível".
            String message = th.getMessage();
            StringBuilder sb = new StringBuilder("Falha ao extrair o áudio no aparelho: ");
            sb.append(th.getClass().getSimpleName());
            sb.append(message != null ? " — " + message : "");
            byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
            // Content-Length counts UTF-8 bytes, not characters, because the message contains
            // accented letters.
            headers.put("Content-Length", String.valueOf(bytes.length));
            return new WebResourceResponse("text/plain", "utf-8", 502, "Bad Gateway", headers, new ByteArrayInputStream(bytes));
        }
    }

    /**
     * Called from page JavaScript; it returns "ok" on success and a user-facing message when the
     * file is missing or an Exception occurs.
     */
    @JavascriptInterface
    public String salvarArquivo(String videoId, String title) {
        try {
            File cachedFile = this.store.findCachedFile(videoId);
            if (cachedFile == null) {
                return "O áudio ainda não foi baixado neste aparelho.";
            }
            // The saved extension and MIME type follow the cached file's name: .m4a gives
            // audio/mp4, and anything else is saved as .webm.
            boolean isM4a = cachedFile.getName().endsWith(".m4a");
            // A null or blank title falls back to the video id. Slashes, backslashes, characters
            // such as :*?"<>| and control characters become underscores, and the result is trimmed
            // and then cut to 120 characters.
            String baseName = (title != null && !title.trim().isEmpty() ? title : videoId)
                    .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
            if (baseName.length() > 120) {
                baseName = baseName.substring(0, 120);
            }
            String fileName = baseName + (isM4a ? ".m4a" : ".webm");
            String mimeType = isM4a ? "audio/mp4" : "audio/webm";
            // On API 29 and later the file goes through MediaStore Downloads; is_pending hides the
            // entry while bytes are written, and clearing it afterwards publishes the entry.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", fileName);
                contentValues.put("mime_type", mimeType);
                contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/Audio Exemplo");
                contentValues.put("is_pending", 1);
                Uri uriInsert = this.context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                if (uriInsert == null) {
                    return "Não consegui criar o arquivo em Downloads.";
                }
                try (OutputStream outputStream = this.context.getContentResolver().openOutputStream(uriInsert)) {
                    try (InputStream inputStream = new FileInputStream(cachedFile)) {
                        if (outputStream == null) {
                            return "Não consegui gravar em Downloads.";
                        }
                        // Copies in 64 KiB chunks until read reports the end of the stream.
                        byte[] buffer = new byte[65536];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                        }
                    }
                }
                contentValues.clear();
                contentValues.put("is_pending", 0);
                this.context.getContentResolver().update(uriInsert, contentValues, null, null);
            } else {
                // Older versions write straight into a subfolder of the public Downloads
                // directory.
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Audio Exemplo");
                folder.mkdirs();
                try (OutputStream outputStream = new FileOutputStream(new File(folder, fileName))) {
                    try (InputStream inputStream = new FileInputStream(cachedFile)) {
                        byte[] buffer = new byte[65536];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                        }
                    }
                }
            }
            return "ok";
        } catch (Exception e) {
            // The exception message may be null, which gives "Erro ao salvar: null".
            return "Erro ao salvar: " + e.getMessage();
        }
    }

    /**
     * Parses playback state JSON from the page and passes the keys titulo, artista, capa, tocando,
     * posicao and duracao to ServicoMusica. Null input is read as an empty object, absent keys
     * take the defaults shown, and errors from parsing or sending are ignored.
     */
    @JavascriptInterface
    public void tocando(String jsonNoteData) {
        try {
            JSONObject state = new JSONObject(jsonNoteData == null ? "{}" : jsonNoteData);
            ServicoMusica.enviar(this.context, state.optString("titulo", ""), state.optString("artista", ""),
                    state.optString("capa", ""), state.optBoolean("tocando", false), state.optDouble("posicao", 0.0d),
                    state.optDouble("duracao", 0.0d));
        } catch (Exception unused) {
        }
    }

    /**
     * Gives the page the version string passed to the constructor.
     */
    @JavascriptInterface
    public String versao() {
        return this.version;
    }
}
