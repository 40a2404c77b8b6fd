/*
 * Base for route providers: it holds the app key, a log tag, one listener and a main-looper
 * Handler. Subclasses call validateParams before working, then report through reportError or
 * notifyResult. Both post to the main thread and check the listener only when the post runs.
 * destroy clears the listener and handler, so later reports are dropped.
 */
package com.midaza.gl.navigation.route;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.util.Logger;

import java.util.List;

/**
 * 导航算路实现类
 */
public abstract class RouteOperate {

    /**
     * onSuccess, and errors from reportError, arrive on the main thread; errors from
     * validateParams arrive on whichever thread called navigate.
     */
    public interface RouteListener {
        void onError(NavigateException exception);

        void onSuccess(List<PartInfo> parts);
    }

    protected final String appKey;
    protected String tag = "BaseRouteOperate";

    private RouteListener listener = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    public RouteOperate(String appKey) {
        this.appKey = appKey;
    }

    private void postOnMain(Runnable runnable) {
        // Read once, as destroy may null the field on the main thread meanwhile.
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(runnable);
        }
    }

    /**
     * 参数校验
     */
    protected boolean validateParams(double fromX, double fromY, String fromFloorId,
                                   double toX, double toY, String toFloorId) {

        // Only the first failure is reported, and a missing from-floor takes precedence over a
        // missing to-floor. Coordinates are not checked.
        NavigateException exception = null;

        if (TextUtils.isEmpty(fromFloorId)) {
            exception = new NavigateException(NavigateException.FROM_FLOOR_ERROR);
        }

        if (exception == null && TextUtils.isEmpty(toFloorId)) {
            exception = new NavigateException(NavigateException.TO_FLOOR_ERROR);
        }

        if (exception != null) {
            Logger.debug(tag, exception.getMsg());
            if (listener != null) {
                listener.onError(exception);
            }

            return false;
        }

        return true;
    }

    /**
     * Maps a height in metres to a floor number at 5 m per floor: 0 to 4.9 give 1, 5 gives 2, -0.1
     * gives 0 (the ceiling of -0.02), and -5 and -7 give -1.
     */
    protected int altitudeToFloor(double altitude) {
        if (altitude >= 0) {
            // 1层、2层...
            return (int) Math.floor(altitude / 5) + 1;
        } else {
            // 0、-1层、-2层...
            return (int) Math.ceil(altitude / 5);
        }
    }

    public void destroy() {
        listener = null;
        // Drops queued reports; postOnMain checks for the nulled handler afterwards.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    public void navigate(double fromX, double fromY, String fromFloorId,
                         double toX, double toY, String toFloorId) {

        // A failed check only returns from this method; a subclass that goes on to request a route
        // checks with validateParams instead.
        if (!validateParams(fromX, fromY, fromFloorId, toX, toY, toFloorId)) {
            return;
        }
    }

    protected void reportError(final int errorReason) {
        final NavigateException exception = new NavigateException(errorReason);
        Logger.debug(tag, exception.getMsg());

        postOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(exception);
                }
            }
        });
    }

    public void setListener(RouteListener listener) {
        this.listener = listener;
    }

    /**
     * The list is handed to the listener as-is, not copied.
     */
    protected void notifyResult(final List<PartInfo> parts) {
        postOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(parts);
                }
            }
        });
    }
}
