/*
 * Chooses the HTTP client implementation once, on first use, by checking whether OkHttp's client
 * class can be loaded, then builds a new client on each create call.
 */
package com.amazonaws.ivs.broadcast.net;

import android.util.Log;

public class HttpClientFactory {
    private static final String TAG = "AmazonIVSNet";

    private static HttpClientImplFactory httpClientImplFactory;

    private interface HttpClientImplFactory {
        HttpClient create();
    }

    public static HttpClient create() {
        return getHttpClientImplFactory().create();
    }

    /**
     * Synchronized so that concurrent first calls make the choice only once.
     */
    private static synchronized HttpClientImplFactory getHttpClientImplFactory() {
        if (httpClientImplFactory == null) {
            httpClientImplFactory = loadHttpClient();
        }

        return httpClientImplFactory;
    }

    private static HttpClientImplFactory loadHttpClient() {
        try {
            // Passing false loads the class without initializing it, since only its presence
            // matters.
            Class.forName("okhttp3.OkHttpClient", false, HttpClientFactory.class.getClassLoader());

            return () -> {
                Log.i(TAG, "create OkHttpClient");
                return new OkHttpClient();
            };
        } catch (ClassNotFoundException e) {
            return () -> {
                Log.i(TAG, "create HttpUrlConnectionClient");
                return new HttpUrlConnectionClient();
            };
        }
    }

    private HttpClientFactory() {
    }
}
