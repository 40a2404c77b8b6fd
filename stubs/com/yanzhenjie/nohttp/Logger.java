/*
 * Stand-in for NoHttp's Logger: setDebug switches the request queue's log lines on.
 */
package com.yanzhenjie.nohttp;

import android.util.Log;

public class Logger {

    private static boolean debug = false;

    private Logger() {
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void d(String msg) {
        if (debug) {
            Log.d("NoHttp", msg);
        }
    }
}
