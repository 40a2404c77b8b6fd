/*
 * Holds a camera state: target, zoom, skew angle and bearing. The constructor is package-private,
 * so outside code gets an instance through Builder, which copies a
 * CameraUpdateFactory.CameraUpdateImpl. A -1 value or a null target marks a setting the update
 * leaves unchanged.
 */
package com.midaza.gl.camera;

import com.midaza.gl.geometry.Coordinate;

public class CameraPosition {

    public final Coordinate target;
    public final double bearing;
    public final double skewAngle;
    public final double zoom;

    /**
     * Takes target, zoom, skew, bearing, an order unlike the fields; build passes them in this
     * order.
     */
    CameraPosition(Coordinate target,double zoom, double skewAngle, double bearing) {
        this.target = target;
        this.bearing = bearing;
        this.skewAngle = skewAngle;
        this.zoom = zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CameraPosition that = (CameraPosition) o;

        if (target != null ? !target.equals(that.target) : that.target != null) {
            return false;
        }
        // Compared with !=, so NaN never matches itself while 0.0 matches -0.0.
        if (zoom != that.zoom) {
            return false;
        }
        if (skewAngle != that.skewAngle) {
            return false;
        }

        return bearing == that.bearing;
    }

    @Override
    public int hashCode() {
        // Only target is hashed, so positions at one target share a hash whatever their zoom, skew
        // or bearing.
        int result = target != null ? target.hashCode() : 0;
        result += 31;
        return result;
    }

    /**
     * 构建CameraPosition
     */
    public final static class Builder {

        /**
         * With a null update, build yields a null target and -1 for the rest.
         */
        private double bearing = -1;
        private Coordinate target = null;
        private double skewAngle = -1;
        private double zoom = -1;

        public Builder(CameraUpdateFactory.CameraUpdateImpl update) {
            if (update != null) {
                bearing = update.getBearing();
                target = update.getTarget();
                skewAngle = update.getSkewAngle();
                zoom = update.getZoom();
            }
        }

        /**
         * 构建 CameraPosition
         *
         * @return CameraPosition
         */
        public CameraPosition build() {
            return new CameraPosition(target,zoom,skewAngle, bearing);
        }
    }
}
