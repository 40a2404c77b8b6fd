// Stand-in for an outside SDK class (Xiaomi stats, shrunk name), written from its caller
// StatsManager: the stats context, made from the push service. a_3 is the service's application
// Context; b_3 is the connection, set when the connection is handed this context (smack.l.a).
package com.xiaomi.stats;

import android.content.Context;

import com.xiaomi.push.service.XMPushService;
import com.xiaomi.smack.l;

public class e {

    public Context a_3;

    public l b_3;

    public e(XMPushService service) {
        a_3 = service.getApplicationContext();
    }
}
