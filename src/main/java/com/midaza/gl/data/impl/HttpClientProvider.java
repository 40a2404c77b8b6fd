package com.midaza.gl.data.impl;

import android.os.Environment;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Process-wide holder for one shared OkHttpClient, so every data source and searcher shares its
 * connection pool and disk cache.
 */
public class HttpClientProvider {
    private static final String cacheDir;

    static {
        StringBuilder sb = new StringBuilder();
        // Resolved once when the class loads. It points at external storage, so the app needs
        // permission to write there for the disk cache to work.
        sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        sb.append("/nagrandCache");
        cacheDir = sb.toString();
    }

    private OkHttpClient client;

    private HttpClientProvider() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        File file = new File(cacheDir);
        // 30 * 1024 * 1024 = 31,457,280 bytes.
        long cacheSize = 30 * 1024 * 1024;//缓存30M
        Cache cache = new Cache(file, cacheSize);
        builder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).cache(cache);
        client = builder.build();
    }

    /**
     * The setting "midaza.server" (a system property such as http://127.0.0.1:8080), when set,
     * takes the place of the scheme and host of a server URL; unset, the URL stays as it is.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("midaza.server");
        return server == null || server.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    public static OkHttpClient getClient() {
        return getInstance().client;
    }

    private static HttpClientProvider getInstance() {
        return Holder.instance;
    }

    /**
     * Holder idiom: the client is built lazily on the first getClient call, and the JVM's class
     * initialization makes that thread-safe.
     */
    private static class Holder {
        private static HttpClientProvider instance = new HttpClientProvider();
    }
}
