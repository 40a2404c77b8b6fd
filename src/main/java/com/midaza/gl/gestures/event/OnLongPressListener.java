package com.midaza.gl.gestures.event;

import com.midaza.gl.view.MapView;

/**
 * The interface On long press listener.
 */
public interface OnLongPressListener {

    /**
     * The constant DEFAULT used as nullity object default implementation.
     */
    OnLongPressListener DEFAULT = new OnLongPressListener() {
        // No-op so callers can invoke the listener without a null check; long presses are simply
        // ignored.
        @Override
        public void onLongPress(MapView mapView, float x, float y) {

        }
    };

    /**
     * Notified when long press action occurred on the map.
     *
     * @param mapView the map view.
     * @param x       the x of the MapView's Coordinate.
     * @param y       the y of the MapView's Coordinate.
     */
    void onLongPress(MapView mapView, float x, float y);
}
