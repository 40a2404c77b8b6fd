// Stand-in for an outside SDK class (Xiaomi stats, shrunk name), written from its caller
// StatsManager: made from the StatsManager and registered with push.service.ah, which keeps it.
package com.xiaomi.stats;

public class g {

    final StatsManager a;

    public g(StatsManager manager) {
        a = manager;
    }
}
