/*
 * Receives, from MotionSensor, each sensor event's values and the moving flag computed for that
 * event.
 */
package com.midaza.positionsdk.positioning.scan.motion;

public interface MotionListener {

    void onAccelerationChanged(float[] values);

    void onMoveStateChanged(boolean moving);

}
