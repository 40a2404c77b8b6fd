// Stand-in for an outside SDK enum (Xiaomi push, shrunk Thrift name), written from its caller
// StatsManager: event types; a() is the value an event carries.
package com.xiaomi.push.thrift;

public enum a {
    CHANNEL_STATS_COUNTER(1);

    private final int b;

    a(int value) {
        b = value;
    }

    public int a() {
        return b;
    }
}
