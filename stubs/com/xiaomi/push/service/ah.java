// Stand-in for an outside SDK class (Xiaomi push, shrunk name), written from its caller
// StatsManager: one shared registry that keeps what StatsManager registers with it.
package com.xiaomi.push.service;

import com.xiaomi.stats.g;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ah {

    private static final ah b = new ah();

    private final List<g> c = new CopyOnWriteArrayList<>();

    public static ah a() {
        return b;
    }

    public void a(g item) {
        c.add(item);
    }
}
