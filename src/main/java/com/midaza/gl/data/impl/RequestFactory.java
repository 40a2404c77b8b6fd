/*
 * Builds the OkHttp requests for the data classes, passing each URL through
 * HttpClientProvider.serverUrl so the midaza.server property can redirect the host. GETs accept
 * cached responses up to 12 hours old and up to 12 hours stale, and POSTs up to 5 minutes of each.
 */
package com.midaza.gl.data.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

class RequestFactory {

    /**
     * The app key goes in an APPKEY header; the request then gets the same cache policy as any
     * other GET.
     */
    static Request buildGetRequestWithAppKey(String url, String appKey) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("APPKEY", appKey);
        return buildGetRequest(url, headers);
    }

    static Request buildGetRequest(String url, HashMap<String, String> headers) {
        CacheControl.Builder builder = new CacheControl.Builder();
        // max-stale lets OkHttp serve a cached reply up to 12 hours past its expiry instead of
        // contacting the server.
        CacheControl control = builder.maxAge(12, TimeUnit.HOURS).maxStale(12, TimeUnit.HOURS).build();
        Request.Builder mBuilder = new Request.Builder().get().url(HttpClientProvider.serverUrl(url)).cacheControl(control);
        // A null or empty map adds no headers; otherwise each entry is added with addHeader.
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                mBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return mBuilder.build();
    }

    static Request buildPostRequest(String url, RequestBody body) {
        CacheControl.Builder builder = new CacheControl.Builder();
        CacheControl control = builder.maxAge(5, TimeUnit.MINUTES).maxStale(5, TimeUnit.MINUTES).build();
        return new Request.Builder().post(body).url(HttpClientProvider.serverUrl(url)).cacheControl(control).build();
    }

    static RequestBody createJsonBody(String jsonStr) {
        return RequestBody.create(MediaType.parse("application/json"), jsonStr);
    }
}
