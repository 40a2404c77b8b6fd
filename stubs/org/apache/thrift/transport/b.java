// Stand-in for an outside class (shrunk Thrift), written from its caller StatsManager: an
// in-memory transport that starts at the given size and grows past it; a_() is the count of bytes
// written so far.
package org.apache.thrift.transport;

import java.util.Arrays;

public class b {

    private byte[] c;

    private int d;

    public b(int size) {
        c = new byte[size];
    }

    public void a(byte[] bytes, int offset, int length) {
        if (d + length > c.length)
            c = Arrays.copyOf(c, Math.max(c.length * 2, d + length));
        System.arraycopy(bytes, offset, c, d, length);
        d += length;
    }

    public int a_() {
        return d;
    }
}
