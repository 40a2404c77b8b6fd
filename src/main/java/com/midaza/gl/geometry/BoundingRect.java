package com.midaza.gl.geometry;

/**
 * An axis-aligned rectangle in map units; all zero when empty.
 */
public class BoundingRect {

    public double minX;
    public double minY;
    public double maxX;
    public double maxY;

    public BoundingRect() {
    }

    public BoundingRect(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
