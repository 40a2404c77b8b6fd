// Stand-in for an outside SDK class (Xiaomi push, shrunk Thrift name), written from its caller
// StatsManager: an upload packet of stats events for a package; b(protocol) writes it, the
// events last.
package com.xiaomi.push.thrift;

import org.apache.thrift.f;
import org.apache.thrift.protocol.e;

import java.util.List;

public class c {

    /** The package name. */
    public String a;

    /** The events. */
    public List<b> b;

    /** Set by a(String). */
    public String d;

    public c(String packageName, List<b> events) {
        a = packageName;
        b = events;
    }

    public void a(String value) {
        d = value;
    }

    public void b(e protocol) throws f {
        if (a != null)
            protocol.a((short) 1, a);
        if (d != null)
            protocol.a((short) 2, d);
        protocol.b((short) 3, b.size());
        for (b event : b)
            event.b(protocol);
        protocol.a();
    }
}
