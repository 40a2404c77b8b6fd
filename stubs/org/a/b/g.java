package org.a.b;

/**
 * Stand-in for an obfuscated outside class that the renderer calls: a triangle corner, a() = x and
 * b() = y. Written from its callers in layer2; only the members they call.
 */
public class g {

    private final double x;
    private final double y;

    public g(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double a() {
        return x;
    }

    public double b() {
        return y;
    }
}
