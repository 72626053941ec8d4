/*
 * Executes requests synchronously through one OkHttpClient. Before sending, it can point each
 * request at a base taken from a system property. It cancels calls by matching their request tag
 * against the dispatcher's queued and running lists.
 */
package callara.client.android.retrofit.client;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Runs the adapter's requests on an OkHttp 3 client; calls can be cancelled by their tag. */
public class Ok3Client {

    /**
     * When set (e.g. "http://127.0.0.1:18080"), scheme, host and port of every request are replaced
     * by it and the path is kept, so that runs and tests reach a local server, never the fixed hosts.
     */
    public static final String BASE_PROPERTY = "petsvc.base";

    private final OkHttpClient client;

    public Ok3Client(OkHttpClient client) {
        this.client = client;
    }

    public Response execute(Request request) throws IOException {
        // The property is read on every call. An unset or unparsable value parses to null, which
        // leaves the request untouched. A base with no port uses its scheme's default, 80 for
        // http.
        HttpUrl base = HttpUrl.parse(System.getProperty(BASE_PROPERTY, ""));
        if (base != null) {
            request = request.newBuilder().url(request.url().newBuilder()
                    .scheme(base.scheme()).host(base.host()).port(base.port()).build()).build();
        }
        return client.newCall(request).execute();
    }

    /** Cancels the queued and running calls whose request tag equals the given tag. */
    public void cancel(String tag) {
        if (tag == null) {
            return;
        }
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        // Synchronous calls made by execute are listed as running, so they can be cancelled too;
        // the blocked execute then ends with an IOException.
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
