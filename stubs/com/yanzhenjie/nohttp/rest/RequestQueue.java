/*
 * Stand-in for NoHttp's RequestQueue: each request goes out through OkHttp; the listener is called
 * on the main looper with what unchanged. stop cancels what is in flight and takes no more.
 */
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;

public class RequestQueue {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped = false;

    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        if (stopped) {
            return;
        }
        Call call = NoHttp.getClient().newCall(request.toOkHttp());
        calls.add(call);
        mainHandler.post(() -> listener.onStart(what));
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                String body = response.body().string();
                Logger.d("answer " + response.code() + " to " + what + ": " + body);
                // If parseResponse throws here, the listener hears nothing after onStart, unlike
                // NoHttp, which reports a parse error through onFailed and then onFinish.
                T result = request.parseResponse(body);
                deliver(call, () -> listener.onSucceed(what, new Response<>(result, null)), what, listener);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("request " + what + " failed: " + e);
                deliver(call, () -> listener.onFailed(what, new Response<T>(null, e)), what, listener);
            }
        });
    }

    private <T> void deliver(Call call, Runnable result, int what, OnResponseListener<T> listener) {
        calls.remove(call);
        if (!call.isCanceled()) {
            mainHandler.post(() -> {
                result.run();
                listener.onFinish(what);
            });
        }
    }

    public void stop() {
        stopped = true;
        for (Call call : calls) {
            call.cancel();
        }
        calls.clear();
    }
}
