/*
 * Sends positioning JSON to a server as HTTP POST requests through the shared RequestManager
 * queue, and reports the replies to one PositionListener. Each send tags its request with an
 * increasing requestId, appends that id to pendingRequests and posts a delayed message to
 * timeoutHandler. Replies and timeouts then trim older ids from the front of that list, so stale
 * replies are dropped. init must run before send, because both the manager and the list are
 * created there.
 */
package com.midaza.positionsdk.positioning.client.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.midaza.positionsdk.positioning.client.PositionClient;
import com.midaza.positionsdk.positioning.client.PositionListener;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.List;
import java.util.Vector;

public class NoHttpPositionClient implements PositionClient {
    public static final String TAG = NoHttpPositionClient.class.getSimpleName();

    private RequestManager requestManager;
    /**
     * Request ids as strings in send order, with the oldest at index 0.
     */
    private List<String> pendingRequests; //包含请求的队列
    private volatile int requestId = 0;

    private int port = 40000; //端口号
    private int timeoutMillis = 2000; //超时时间, 默认为2000毫秒
    private String host = "http://rtls1.example:";
    /**
     * Built by plain concatenation, so a host given to setHost needs its own scheme and trailing
     * colon; setPort and setHost both rebuild it.
     */
    private String url = host + port;

    private PositionListener listener;

    private void notifyFailure() {
        if (listener != null) {
            listener.onFailure();
        }
    }

    private void notifySuccess(String msg) {
        if (listener != null) {
            listener.onSuccess(msg);
        }
    }

    @Override
    public void setPort(int port) {
        this.port = port;
        url = host + this.port;
    }

    @Override
    public void init(Context cxt) {
        requestManager = RequestManager.getInstance();
        requestManager.init(cxt);
        pendingRequests = new Vector<>();
    }

    @Override
    public void setListener(PositionListener l) {
        this.listener = l;
    }

    //网络数据请求相应回调
    private OnResponseListener<String> responseListener = new OnResponseListener<String>() {
        /**网络请求成功的回调 */
        @Override
        public void onSucceed(int requestId, Response<String> response) {
            String id = String.valueOf(requestId);
            Log.d(TAG, "nohttpRequest onSucceed: " + response.get());
            //只处理最新的请求回复, 否则丢弃, 根据请求ID判断
            if (pendingRequests.contains(id)) {
                // Drops every id queued before this one and cancels its timeout, while the
                // replying id stays at the head. Example: with pending [3, 4, 5], a reply for 4
                // leaves [4, 5], so a later reply for 3 is no longer found and is discarded.
                while (pendingRequests.indexOf(id) > 0) {
                    //将在它之前的未删除的数据都移除掉
                    if (timeoutHandler.hasMessages(1000, pendingRequests.get(0))) {
                        timeoutHandler.removeMessages(1000, pendingRequests.get(0)); //收到回复, 取消计数
                    }
                    pendingRequests.remove(0);
                }
                notifySuccess(response.get());
            } else {
                Log.d(TAG, "onSucceed: 数据被冲掉");
            }
        }

        /** 网络请求失败的回调 */
        @Override
        public void onFailed(int requestId, Response<String> response) {
            String id = String.valueOf(requestId);
            if (pendingRequests.contains(id)) {
                pendingRequests.remove(id);
            }
            response.getException().printStackTrace();
            // The listener hears of every failure, even for an id that was already trimmed from
            // the list.
            notifyFailure();
        }

        /** 网络请求开始的回调 */
        @Override
        public void onStart(int what) {
        }

        /** 网络请求结束的回调 */
        @Override
        public void onFinish(int what) {
        }
    };

    @Override
    public boolean stop() {
        if (requestManager != null) {
            requestManager.stop();
        }
        return true;
    }

    /* 发送网络请求, 只返回请求是否成功*/
    @Override
    public synchronized boolean send(String msgStr) {
        //发送网络数据
        Log.d(TAG, "request: url " + url + " msg " + msgStr);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        request.setDefineRequestBodyForJson(msgStr);
        // The id is passed to the queue as the request's what value, which the response callbacks
        // receive back as requestId.
        requestManager.add(requestId, request, responseListener);
        pendingRequests.add(String.valueOf(requestId));
        Message msg = Message.obtain();
        msg.what = 1000;
        msg.obj = String.valueOf(requestId);
        // After timeoutMillis the handler trims the ids older than this one, unless a reply has
        // removed the message first.
        timeoutHandler.sendMessageDelayed(msg, timeoutMillis);
        requestId++;
        // Returns true once the request is queued; the outcome arrives only through the listener.
        return true;
    }

    /**超时检查使用*/
    private Handler timeoutHandler = new Handler() {
        // The handler runs on the looper of the thread that constructs this client.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                /* 到达超时时间, 移除request */
                String removeId = (String) msg.obj;
                // Like a reply, a timeout removes only the ids ahead of its own, so a timeout for
                // the head id removes nothing. Example: with pending [0, 1, 2], the timeout for 2
                // leaves [2].
                while (pendingRequests.indexOf(removeId) > 0) {
                    //将在它之前的未删除的数据都移除掉
                    pendingRequests.remove(0);
                }
            }
        }
    };

    @Override
    public void setTimeout(int timeoutMills) {
        this.timeoutMillis = timeoutMills;
    }

    @Override
    public void setHost(String ipStr) {
        this.host = ipStr;
        url = this.host + port;
    }

    @Override
    public boolean release() {
        // Does the same as stop: it stops the shared queue, which RequestManager.add creates again
        // on the next send.
        if (requestManager != null) {
            requestManager.stop();
        }
        return true;
    }


}
