package com.midaza.gl.gestures.event;

import com.midaza.gl.view.MapView;

/**
 * The interface On double tap listener.
 */
public interface OnDoubleTapListener {

    /**
     * The constant DEFAULT used as nullity object default implementation.
     */
    OnDoubleTapListener DEFAULT = new OnDoubleTapListener() {
        // Returning false reports the double tap as not handled, so a caller holding this default
        // keeps its own double-tap behaviour.
        @Override
        public boolean onDoubleTap(MapView mapView, float x, float y) {
            return false;
        }
    };

    /**
     * Notified when double tap action occurred on the map.
     *
     * @param mapView the map view.
     * @param x       the x of the MapView's Coordinate.
     * @param y       the y of the MapView's Coordinate.
     * @return the boolean
     */
    boolean onDoubleTap(MapView mapView, float x, float y);
}
