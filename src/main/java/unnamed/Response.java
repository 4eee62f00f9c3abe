/*
 * Holds the status, message, headers and body of one HTTP reply.
 */
package unnamed;

import java.io.Closeable;

/** Closing it closes the body, which releases the connection. */
public final class Response implements Closeable {
    public final int code;
    public final String message;
    public final HeaderList headers;
    public final ResponseBody body;

    public Response(int code, String message, HeaderList headers, ResponseBody body) {
        this.code = code;
        this.message = message;
        this.headers = headers;
        this.body = body;
    }

    /** The header's value, whatever the case of name; null when absent. */
    public static String header(Response response, String name) {
        return response.headers.get(name);
    }

    @Override
    public final void close() {
        // A response built with a null body has nothing to close, so close can run on any
        // response.
        if (body != null) {
            body.source.close();
        }
    }
}
