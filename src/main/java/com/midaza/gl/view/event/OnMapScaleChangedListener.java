/*
 * Declares a callback that receives the new map scale. DEFAULT ignores every call.
 */
package com.midaza.gl.view.event;

public interface OnMapScaleChangedListener {

    OnMapScaleChangedListener DEFAULT = new OnMapScaleChangedListener() {
        @Override
        public void onMapScaleChanged(double scale) {

        }
    };

    void onMapScaleChanged(double scale);
}
