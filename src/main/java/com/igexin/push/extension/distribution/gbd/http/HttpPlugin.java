/*
 * Describes one HTTP request and carries its outcome. Code that runs the request reads the url,
 * headers, timeouts and flags through the getters and writes the body and the received and
 * finished flags back through the setters. The empty callbacks are hooks that subclasses override
 * to react to start, progress, error and response.
 */
package com.igexin.push.extension.distribution.gbd.http;

import com.igexin.push.extension.distribution.gbd.util.DebugLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HttpPlugin {

    public String url;
    public HashMap<String, String> headers;

    /**
     * Both timeouts start at 20000 and nothing in this class checks or converts them.
     */
    public int connectTimeout = 20000;
    public int readTimeout = 20000;

    public boolean followRedirects = true;
    public boolean useCompression = true;
    public boolean logEnabled = false;
    public boolean cacheEnabled;

    public byte[] body;
    public boolean received;
    public boolean finished;
    public boolean retryable = true;
    public HttpListener listener;

    /**
     * Leaves url null and adds no Content-Type header, unlike the one-argument constructor.
     */
    public HttpPlugin() {
        headers = new HashMap<>();
    }

    /**
     * Logs the url and adds a form-urlencoded Content-Type by default; a later addHeader with the
     * same key replaces it.
     */
    public HttpPlugin(String url) {
        headers = new HashMap<>();
        DebugLogger.info("HttpPlugin", "http url:" + url);
        this.url = url;
        addHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    public void onStart() {
    }

    public void onProgress(int progress) {
    }

    public void onError(Throwable throwable) {
    }

    public void onResponse(Map<String, List<String>> headers, byte[] body) {
    }

    public void setListener(HttpListener listener) {
        this.listener = listener;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * HashMap.put replaces any earlier value for the same key, so each header name holds one
     * value.
     */
    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setCacheEnabled(boolean enable) {
        this.cacheEnabled = enable;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public boolean isUseCompression() {
        return useCompression;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isReceived() {
        return received;
    }

    public boolean isFinished() {
        return finished;
    }

    public byte[] getBody() {
        return body;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the live map, so changes made by a caller go straight into the headers this object
     * holds.
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }
}
