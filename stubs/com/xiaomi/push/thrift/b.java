// Stand-in for an outside SDK class (Xiaomi push, shrunk Thrift name), written from its caller
// StatsManager: one stats event; b(protocol) writes it, its strings only when set.
package com.xiaomi.push.thrift;

import org.apache.thrift.f;
import org.apache.thrift.protocol.e;

public class b {

    /** The event type, set by a(int). */
    public int a_3;

    /** Set by a(String). */
    public String b;

    /** The count, set by c(int). */
    public int c;

    /** Set by c(String). */
    public String d;

    /** The time in seconds, set by d(int). */
    public int g;

    /** Set by e(String). */
    public String h;

    public b() {
    }

    public b(b other) {
        a_3 = other.a_3;
        b = other.b;
        c = other.c;
        d = other.d;
        g = other.g;
        h = other.h;
    }

    public void a(int type) {
        a_3 = type;
    }

    public void a(String value) {
        b = value;
    }

    public void c(int count) {
        c = count;
    }

    public void c(String value) {
        d = value;
    }

    public void d(int time) {
        g = time;
    }

    public void e(String value) {
        h = value;
    }

    public void b(e protocol) throws f {
        protocol.a((short) 1, a_3);
        if (b != null)
            protocol.a((short) 2, b);
        protocol.a((short) 3, c);
        if (d != null)
            protocol.a((short) 4, d);
        protocol.a((short) 5, g);
        if (h != null)
            protocol.a((short) 6, h);
        protocol.a();
    }
}
