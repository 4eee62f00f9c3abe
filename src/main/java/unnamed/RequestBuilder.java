/*
 * Gathers the URL, method, headers, body and tags through chained setters, then snapshots them
 * into a Request.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a kind 2 Request: GET, no headers, no body and no tags until set. */
public final class RequestBuilder {
    /** 0 is the only kind: the plain builder, the one Request.toBuilder fills in. */
    public final int kind;
    /**
     * Stays null until setUrl runs, and build passes whatever is here, null included.
     */
    public WebUrl url;
    public String method = "GET";
    public HeaderList headers = new HeaderList();
    public RequestContent body;
    /**
     * Insertion-ordered, and build copies it in that order.
     */
    public Map tags = new LinkedHashMap();

    public RequestBuilder() {
        this(0);
    }

    public RequestBuilder(int kind) {
        this.kind = kind;
    }

    public final RequestBuilder setUrl(String address) {
        // Parsing happens here, so a bad address throws from setUrl rather than from build.
        this.url = new WebUrl(address);
        return this;
    }

    public final RequestBuilder addHeader(String name, String value) {
        headers.add(name, value);
        return this;
    }

    /** Headers and tags are copied, so later changes to this builder leave the request alone. */
    public final Request build() {
        return new Request(url, method, headers.newBuilder(), body, new LinkedHashMap(tags));
    }
}
