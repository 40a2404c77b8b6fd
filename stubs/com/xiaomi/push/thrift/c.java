// Stand-in for an outside SDK class (Xiaomi push, shrunk Thrift name), written from its caller
// StatsManager: an upload packet of stats events for a package; b(protocol) writes it as a Thrift
// struct, the events last.
package com.xiaomi.push.thrift;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

import java.util.List;

public class c {

    private static final TStruct STRUCT = new TStruct("StatsEvents");
    private static final TField PACKAGE_NAME = new TField("packageName", TType.STRING, (short) 1);
    private static final TField DEVICE_ID = new TField("deviceId", TType.STRING, (short) 2);
    private static final TField EVENTS = new TField("events", TType.LIST, (short) 3);

    /** The package name. */
    public String a;

    /** The events. */
    public List<b> b;

    /** The device id, set by a(String). */
    public String d;

    public c(String packageName, List<b> events) {
        a = packageName;
        b = events;
    }

    public void a(String value) {
        d = value;
    }

    public void b(TProtocol protocol) throws TException {
        protocol.writeStructBegin(STRUCT);
        if (a != null) {
            protocol.writeFieldBegin(PACKAGE_NAME);
            protocol.writeString(a);
            protocol.writeFieldEnd();
        }
        if (d != null) {
            protocol.writeFieldBegin(DEVICE_ID);
            protocol.writeString(d);
            protocol.writeFieldEnd();
        }
        protocol.writeFieldBegin(EVENTS);
        protocol.writeListBegin(new TList(TType.STRUCT, b.size()));
        for (b event : b)
            event.b(protocol);
        protocol.writeListEnd();
        protocol.writeFieldEnd();
        protocol.writeFieldStop();
        protocol.writeStructEnd();
    }
}
