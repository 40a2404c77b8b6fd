/*
 * Reports whether the calling thread's looper is the main looper.
 */
package com.midaza.gl.util;

import android.os.Looper;

public class ThreadUtils {

    private ThreadUtils() {
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
