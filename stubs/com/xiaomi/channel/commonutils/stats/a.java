// Stand-in for an outside SDK class (Xiaomi common utils, shrunk name), written from its caller
// StatsManager: the one shared event cache. a(Object) queues an item that wraps a ready event
// (item a 0, the event in c); new items go to the head and the uploader takes from the tail, so
// the oldest go first. b() is the count, c() the list itself.
package com.xiaomi.channel.commonutils.stats;

import java.util.LinkedList;

public class a {

    private static final a d = new a();

    private final LinkedList<a_2> e = new LinkedList<>();

    public static a a() {
        return d;
    }

    public synchronized void a(Object event) {
        a_2 item = new a_2();
        item.c = event;
        e.addFirst(item);
    }

    public synchronized int b() {
        return e.size();
    }

    public LinkedList<a_2> c() {
        return e;
    }

    /**
     * A cached item: a 0 with a ready event in c, or any other a for a counter made from a and b.
     */
    public static class a_2 {
        public int a;
        public String b;
        public Object c;
    }
}
