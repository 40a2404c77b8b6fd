/*
 * Stand-in for NoHttp's Request: url, method and a JSON body, turned into an OkHttp request.
 */
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public abstract class Request<T> {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String url;
    private final RequestMethod method;
    private String json = "";

    protected Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public void setDefineRequestBodyForJson(String json) {
        this.json = json;
    }

    /**
     * Only the body text comes in here, unlike NoHttp, whose parseResponse also gets the response
     * headers and raw bytes.
     */
    protected abstract T parseResponse(String body);

    okhttp3.Request toOkHttp() {
        return new okhttp3.Request.Builder()
                .url(url)
                .method(method.name(), RequestBody.create(JSON, json))
                .build();
    }
}
