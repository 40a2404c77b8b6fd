package com.midaza.gl.gestures.event;

import com.midaza.gl.view.MapView;

/**
 * The interface On single tap listener.
 */
public interface OnSingleTapListener {

    /**
     * The constant DEFAULT used as nullity object default implementation.
     */
    OnSingleTapListener DEFAULT = new OnSingleTapListener() {
        // Does nothing, letting the field stand in for a missing listener without a null check.
        @Override
        public void onSingleTap(MapView mapView, float x, float y) {

        }
    };

    /**
     * Notified when single tap action occurred on the map.
     *
     * @param mapView the map view.
     * @param x       the x.
     * @param y       the y
     */
    void onSingleTap(MapView mapView, float x, float y);
}
