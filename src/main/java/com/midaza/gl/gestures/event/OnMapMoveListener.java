package com.midaza.gl.gestures.event;

/**
 * The interface On map move listener.
 */
public interface OnMapMoveListener {

    /**
     * The constant DEFAULT used as nullity object default implementation.
     */
    OnMapMoveListener DEFAULT = new OnMapMoveListener() {
        // Both callbacks are empty so a map move is tracked without anyone being notified.
        @Override
        public void onMoveBegin() {

        }

        @Override
        public void onMoveEnd() {

        }
    };

    /**
     * Notified when move action taken place.
     */
    void onMoveBegin();

    /**
     * Notified when move action ended up.
     */
    void onMoveEnd();
}
