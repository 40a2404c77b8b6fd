// Stand-in for an outside SDK class (Xiaomi common utils, shrunk name), written from its caller
// StatsManager: a(String) logs a line.
package com.xiaomi.channel.commonutils.logger;

import android.util.Log;

public class b {

    public static void a(String message) {
        Log.w("commonutils", message);
    }
}
