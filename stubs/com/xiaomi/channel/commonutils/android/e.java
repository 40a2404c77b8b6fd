// Stand-in for an outside SDK class (Xiaomi common utils, shrunk name), written from its caller
// StatsManager: f(Context) gives the device's id, which an upload packet carries when offline.
package com.xiaomi.channel.commonutils.android;

import android.content.Context;
import android.provider.Settings;

public class e {

    public static String f(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
