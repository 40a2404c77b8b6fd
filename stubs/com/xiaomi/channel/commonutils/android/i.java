// Stand-in for an outside SDK class (Xiaomi common utils, shrunk name), written from its caller
// StatsManager: a() gives the application's Context.
package com.xiaomi.channel.commonutils.android;

import android.app.ActivityThread;
import android.content.Context;

public class i {

    public static Context a() {
        return ActivityThread.currentApplication();
    }
}
