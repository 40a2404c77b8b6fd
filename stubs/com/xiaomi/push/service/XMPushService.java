// Stand-in for an outside SDK class (Xiaomi push), written from its caller StatsManager: the
// service whose Context the stats context holds.
package com.xiaomi.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XMPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
