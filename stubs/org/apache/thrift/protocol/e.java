// Stand-in for an outside class (shrunk Thrift), written from its callers (StatsManager, and the
// push.thrift stand-ins that write themselves through it): the protocol a struct is written with.
package org.apache.thrift.protocol;

import org.apache.thrift.f;

public abstract class e {

    /** Writes an int field with the given id. */
    public abstract void a(short id, int value) throws f;

    /** Writes a string field with the given id. */
    public abstract void a(short id, String value) throws f;

    /** Begins a field with the given id that holds a list of size structs. */
    public abstract void b(short id, int size) throws f;

    /** Ends a struct. */
    public abstract void a() throws f;
}
