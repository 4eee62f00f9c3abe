/*
 * One class plays three unrelated roles chosen by kind, and its Object fields are cast according
 * to that role. Kind 0 wraps an Initializer and marks holder with UninitializedValue.INSTANCE.
 * Kind 1 holds a context, an intent and a broadcast PendingResult for a media browser connection
 * served by BrowserConnectionCallback. Kind 2 is an HTTP request with url, method, headers, body
 * and tags. toBuilder and the custom toString assume kind 2, and disconnect assumes kind 1 with
 * holder set to a BrowserClient; called on another kind they throw ClassCastException.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Request {

    public final int kind;

    public final Object url;
    public Object method;
    public Object headers;
    public Object body;
    public Object tags;
    public Object holder;

    public Request(Initializer url) {
        this.kind = 0;
        this.url = url;
        this.holder = UninitializedValue.INSTANCE;
    }

    public Request(Context context, Intent intent, BroadcastReceiver.PendingResult pending) {
        this.kind = 1;
        this.url = new BrowserConnectionCallback(this);
        this.method = context;
        this.body = intent;
        this.tags = pending;
    }

    /**
     * If the service is bound and a callbacks messenger exists, it sends message 7 so the service
     * drops that messenger, and logs instead of failing on a remote error. It then disconnects the
     * browser and finishes the PendingResult, which the platform requires before the broadcast can
     * complete.
     */
    public void disconnect() {
        BrowserConnection bridge = ((BrowserClient) holder).connection;
        ServiceBinder root = bridge.serviceBinder;
        if (root != null) {
            Messenger messenger = bridge.callbacksMessenger;
            if (messenger != null) {
                try {
                    Message msg = Message.obtain();
                    msg.what = 7;
                    msg.arg1 = 1;
                    msg.setData(null);
                    msg.replyTo = messenger;
                    ((Messenger) root.messenger).send(msg);
                } catch (RemoteException e) {
                    Log.i("MediaBrowserCompat", "Remote error unregistering client messenger.");
                }
            }
        }
        bridge.browser.disconnect();
        ((BroadcastReceiver.PendingResult) tags).finish();
    }

    public Request(WebUrl url, String method, HeaderList headers, RequestContent body, Map tags) {
        this.kind = 2;
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.tags = tags;
    }

    /**
     * Tags are copied into a new LinkedHashMap, so changes made through the builder don't touch
     * this request's map; headers come from HeaderList.newBuilder.
     */
    public RequestBuilder toBuilder() {
        RequestBuilder b = new RequestBuilder(0);
        b.tags = new LinkedHashMap();
        b.url = (WebUrl) url;
        b.method = (String) method;
        b.body = (RequestContent) body;
        Map t = (Map) tags;
        b.tags = t.isEmpty() ? new LinkedHashMap() : new LinkedHashMap(t);
        b.headers = ((HeaderList) headers).newBuilder();
        return b;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 2:
                Map tagMap = (Map) tags;
                StringBuilder sb = new StringBuilder();
                sb.append("Request{method=");
                sb.append((String) method);
                sb.append(", url=");
                sb.append((WebUrl) url);
                HeaderList headerList = (HeaderList) headers;
                if (headerList.size() != 0) {
                    sb.append(", headers=[");
                    Iterator iterator = headerList.iterator();
                    int i = 0;
                    while (iterator.hasNext()) {
                        Object next = iterator.next();
                        int index = i + 1;
                        if (i < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        ValuePair pair = (ValuePair) next;
                        String key = (String) pair.first;
                        String value = (String) pair.second;
                        // A comma goes before every header except the first.
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(key);
                        sb.append(':');
                        sb.append(value);
                        i = index;
                    }
                    sb.append(']');
                }
                if (!tagMap.isEmpty()) {
                    sb.append(", tags=");
                    sb.append(tagMap);
                }
                sb.append('}');
                return sb.toString();
            default:
                return super.toString();
        }
    }
}
