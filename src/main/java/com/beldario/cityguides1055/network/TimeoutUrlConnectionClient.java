/*
 * Retrofit client that opens each connection through OkHttp's OkUrlFactory and leaves the rest of
 * request and response handling to UrlConnectionClient. The no-argument constructor uses an
 * OkHttpClient with connect and read timeouts of 6000 ms (6 s); a supplied client keeps its own
 * settings.
 */
package com.beldario.cityguides1055.network;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

public class TimeoutUrlConnectionClient extends UrlConnectionClient {

    private final OkUrlFactory client;

    public TimeoutUrlConnectionClient() {
        this(defaultClientConfig());
    }

    public TimeoutUrlConnectionClient(OkHttpClient client) {
        this.client = new OkUrlFactory(client);
    }

    private static OkHttpClient defaultClientConfig() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(6000L, TimeUnit.MILLISECONDS);
        client.setReadTimeout(6000L, TimeUnit.MILLISECONDS);
        return client;
    }

    @Override
    protected HttpURLConnection openConnection(Request request) {
        try {
            // A malformed URL or a failed open surfaces as the original IOException, rethrown
            // unchecked by sneakyThrow.
            URL url = new URL(request.getUrl());
            return client.open(url);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
