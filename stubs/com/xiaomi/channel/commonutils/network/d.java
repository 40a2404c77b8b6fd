// Stand-in for an outside SDK class (Xiaomi common utils, shrunk name), written from its caller
// StatsManager: f(Context) tells whether the network is up, g(Context) names its type (null when
// there is none).
package com.xiaomi.channel.commonutils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class d {

    private static NetworkInfo a(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean f(Context context) {
        NetworkInfo info = a(context);
        return info != null && info.isConnected();
    }

    public static String g(Context context) {
        NetworkInfo info = a(context);
        return info == null ? null : info.getTypeName();
    }
}
