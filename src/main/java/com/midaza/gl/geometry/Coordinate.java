/*
 * A mutable planar point with public fields, used by map calls and convertible to a JTS
 * coordinate.
 */
package com.midaza.gl.geometry;

/**
 * A map coordinate in the map's planar units; z is 0 unless given.
 */
public class Coordinate {

    public double x;
    public double y;
    public double z;

    public Coordinate() {
    }

    public Coordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Coordinate(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies all three fields; a null argument throws NullPointerException.
     */
    public Coordinate(Coordinate other) {
        this(other.x, other.y, other.z);
    }

    /**
     * Builds a new JTS coordinate each call, so changing it leaves this one untouched.
     */
    public com.vividsolutions.jts.geom.Coordinate toJTSCoordinate() {
        return new com.vividsolutions.jts.geom.Coordinate(x, y, z);
    }

    @Override
    public String toString() {
        return "Coordinate{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
