/*
 * Notifies a listener when a camera animation starts and when it ends.
 */
package com.midaza.gl.camera;

public interface CameraAnimCallback {
    void onAnimStart();
    void onAnimEnd();
}
