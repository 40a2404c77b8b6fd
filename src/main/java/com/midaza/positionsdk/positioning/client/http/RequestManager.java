package com.midaza.positionsdk.positioning.client.http;

import android.content.Context;

import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

public class RequestManager {

    private RequestQueue requestQueue;

    private static RequestManager instance;

    /**
     * The method is already synchronized, so the inner lock adds nothing; only one instance is
     * ever created.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    private RequestManager() {

    }

    /**
     * init must run first, as the library must be initialized; a queue that stop ended is replaced.
     */
    public <T> void add(int what, Request<T> request, OnResponseListener<T> responseListener) {
        if (requestQueue == null) {
            requestQueue = NoHttp.newRequestQueue();
        }
        requestQueue.add(what, request, responseListener);
    }

    public void init(Context cxt) {
        // Connect and read timeouts are 30 seconds each, separate from the client's own 2000 ms
        // bookkeeping timeout. The library must be initialized before a queue is made.
        NoHttp.initialize(cxt, new NoHttp.Config().setConnectTimeout(30 * 1000).setReadTimeout(30 * 1000));
        // Every call creates a new queue; the previous one is stopped first.
        stop();
        requestQueue = NoHttp.newRequestQueue();
        Logger.setDebug(true);
    }

    public void stop() {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

}
