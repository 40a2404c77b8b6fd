package org.a.b;

/**
 * Stand-in for an obfuscated outside class that the renderer calls: holds the triangle type a_2,
 * whose e are its three corners. Written from its callers in layer2; only the members they call.
 */
public class a {

    public static class a_2 {

        public final g[] e;

        public a_2(g p0, g p1, g p2) {
            e = new g[]{p0, p1, p2};
        }
    }
}
