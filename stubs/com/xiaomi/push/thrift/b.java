// Stand-in for an outside SDK class (Xiaomi push, shrunk Thrift name), written from its caller
// StatsManager: one stats event; b(protocol) writes it as a Thrift struct, its strings only when
// set.
package com.xiaomi.push.thrift;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class b {

    private static final TStruct STRUCT = new TStruct("StatsEvent");
    private static final TField TYPE = new TField("type", TType.I32, (short) 1);
    private static final TField NETWORK = new TField("network", TType.STRING, (short) 2);
    private static final TField COUNT = new TField("count", TType.I32, (short) 3);
    private static final TField VALUE = new TField("value", TType.STRING, (short) 4);
    private static final TField TIME = new TField("time", TType.I32, (short) 5);
    private static final TField HOST = new TField("host", TType.STRING, (short) 6);

    /** The event type, set by a(int). */
    public int a_3;

    /** The network type, set by a(String). */
    public String b;

    /** The count, set by c(int). */
    public int c;

    /** Set by c(String). */
    public String d;

    /** The time in seconds, set by d(int). */
    public int g;

    /** The connection's host, set by e(String). */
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

    public void b(TProtocol protocol) throws TException {
        protocol.writeStructBegin(STRUCT);
        protocol.writeFieldBegin(TYPE);
        protocol.writeI32(a_3);
        protocol.writeFieldEnd();
        if (b != null) {
            protocol.writeFieldBegin(NETWORK);
            protocol.writeString(b);
            protocol.writeFieldEnd();
        }
        protocol.writeFieldBegin(COUNT);
        protocol.writeI32(c);
        protocol.writeFieldEnd();
        if (d != null) {
            protocol.writeFieldBegin(VALUE);
            protocol.writeString(d);
            protocol.writeFieldEnd();
        }
        protocol.writeFieldBegin(TIME);
        protocol.writeI32(g);
        protocol.writeFieldEnd();
        if (h != null) {
            protocol.writeFieldBegin(HOST);
            protocol.writeString(h);
            protocol.writeFieldEnd();
        }
        protocol.writeFieldStop();
        protocol.writeStructEnd();
    }
}
