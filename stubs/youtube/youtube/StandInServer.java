// Stands in for YouTube (www.youtube.com and its audio servers) in runs and tests: serves, from a
// folder, the watch data the extractor stand-in (stubs/main, org.schabi.newpipe.extractor) reads
// and the audio files that data names, with byte ranges.
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;

/**
 * Usage: StandInServer <port> <folder>, then run the app with -Dyoutube.base=http://127.0.0.1:<port>.
 * /watch?v=<id> answers the folder's <id>.json (the watch data: see StreamInfo); any other path
 * answers that file of the folder, whole (200) or the range asked for (bytes=a-b, a-, -n: 206 with
 * Content-Range; a start past the end: 416).
 */
public final class StandInServer implements HttpHandler {
    public final File folder;

    public StandInServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("YouTube stand-in on port " + server.getAddress().getPort());
    }

    /** Starts serving folder on 127.0.0.1:port (0 picks a free port). */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new StandInServer(folder));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        File file = path.equals("/watch") && query != null && query.startsWith("v=")
                ? new File(folder, query.substring(2) + ".json")
                : new File(folder, path);
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", file.getName().endsWith(".json")
                ? "application/json" : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] p = range.substring(6).split("-", 2);
            if (p[0].isEmpty()) {
                start = Math.max(0, length - Long.parseLong(p[1]));
            } else {
                start = Long.parseLong(p[0]);
                if (!p[1].isEmpty()) end = Math.min(end, Long.parseLong(p[1]));
            }
            if (start >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        ex.sendResponseHeaders(partial ? 206 : 200, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }
}
