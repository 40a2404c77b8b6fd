// Stand-in for an outside class (shrunk Thrift), written from its caller StatsManager: a binary
// protocol over an in-memory transport, made by its factory k.a. A field is its type byte and
// 2-byte id, then the value: an int in 4 bytes big-endian, a string as its UTF-8 length and bytes,
// a list as its element type byte and size; a struct ends with a 0 byte.
package org.apache.thrift.protocol;

import org.apache.thrift.transport.b;

import java.nio.charset.StandardCharsets;

public class k extends e {

    private static final byte I32 = 8;
    private static final byte STRING = 11;
    private static final byte STRUCT = 12;
    private static final byte LIST = 15;

    private final b c;

    private final byte[] d = new byte[4];

    k(b transport) {
        c = transport;
    }

    private void c(byte value) {
        d[0] = value;
        c.a(d, 0, 1);
    }

    private void c(byte type, short id) {
        c(type);
        d[0] = (byte) (id >> 8);
        d[1] = (byte) id;
        c.a(d, 0, 2);
    }

    private void c(int value) {
        d[0] = (byte) (value >> 24);
        d[1] = (byte) (value >> 16);
        d[2] = (byte) (value >> 8);
        d[3] = (byte) value;
        c.a(d, 0, 4);
    }

    @Override
    public void a(short id, int value) {
        c(I32, id);
        c(value);
    }

    @Override
    public void a(short id, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        c(STRING, id);
        c(bytes.length);
        c.a(bytes, 0, bytes.length);
    }

    @Override
    public void b(short id, int size) {
        c(LIST, id);
        c(STRUCT);
        c(size);
    }

    @Override
    public void a() {
        c((byte) 0);
    }

    public static class a {

        public e a(b transport) {
            return new k(transport);
        }
    }
}
