/*
 * Declares a single callback, with no arguments, for when initialization finishes.
 */
package com.midaza.gl.view.event;

public interface OnInitEvent {
    void onInitializeCompleted();
}
