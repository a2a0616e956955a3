/*
 * Sends all requests through one static client, so OkHttp pools connections and threads across
 * calls.
 */
package utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One shared OkHttpClient for the whole app.
 */
public class OkHttp {
    private static final OkHttpClient client = new OkHttpClient();

    public static Call call(Request request) {
        return client.newCall(request);
    }

    /**
     * Blocks the caller, and the returned Response must be closed.
     */
    public static Response execute(Request request) throws IOException {
        return call(request).execute();
    }
}
