/*
 * Stand-in for NoHttp (no registry here serves it): only the members that NoHttpPositionClient and
 * RequestManager call, handing the HTTP work to OkHttp 3. As with the library, initialize comes
 * first: a request queue asked for before it throws the not-initialized error.
 */
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class NoHttp {

    private static OkHttpClient client;

    private NoHttp() {
    }

    public static void initialize(Context context, Config config) {
        client = new OkHttpClient.Builder()
                .connectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(config.readTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * The client of the last initialize; queues read it per request.
     */
    public static OkHttpClient getClient() {
        return client;
    }

    public static RequestQueue newRequestQueue() {
        if (client == null) {
            throw new IllegalStateException("NoHttp is not initialized: call NoHttp.initialize first");
        }
        return new RequestQueue();
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new Request<String>(url, method) {
            @Override
            protected String parseResponse(String body) {
                return body;
            }
        };
    }

    public static class Config {
        private int connectTimeout = 10 * 1000;
        private int readTimeout = 10 * 1000;

        public Config setConnectTimeout(int timeout) {
            connectTimeout = timeout;
            return this;
        }

        public Config setReadTimeout(int timeout) {
            readTimeout = timeout;
            return this;
        }
    }
}
