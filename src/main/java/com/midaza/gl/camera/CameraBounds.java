/*
 * Holds two corner coordinates bounding camera movement. Valid only when both are set with min.x <
 * max.x and min.y > max.y.
 */
package com.midaza.gl.camera;

import com.midaza.gl.geometry.Coordinate;

public class CameraBounds {
    private Coordinate min = null;
    private Coordinate max = null;

    public CameraBounds(Coordinate min, Coordinate max) {
        this.min = min;
        this.max = max;
    }

    public Coordinate getMin() {
        return min;
    }

    public Coordinate getMax() {
        return max;
    }

    public boolean isValid() {
        return min == null || max == null || min.x >= max.x || min.y <= max.y ? false : true;
    }
}
