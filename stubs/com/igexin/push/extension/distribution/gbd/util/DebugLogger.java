// Stand-in for an outside SDK class (igexin), written from its caller HttpPlugin: logs a line.
package com.igexin.push.extension.distribution.gbd.util;

import android.util.Log;

public class DebugLogger {

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
