// Stand-in for an outside SDK class (Xiaomi's smack connection, shrunk name), written from its
// caller StatsManager: a connection to a host; a(e) hands the connection to the stats context,
// whose events then carry the host that e() gives.
package com.xiaomi.smack;

import com.xiaomi.stats.e;

public class l {

    private final String b;

    public l(String host) {
        b = host;
    }

    public void a(e context) {
        context.b_3 = this;
    }

    public String e() {
        return b;
    }
}
