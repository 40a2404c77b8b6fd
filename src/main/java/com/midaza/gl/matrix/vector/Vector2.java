/*
 * Immutable 2D float vector with static helpers for dot product, normalization, angles and
 * perpendiculars, plus a compass-style bearing.
 */
package com.midaza.gl.matrix.vector;

/**
 * Description:
 * 二维向量
 */
public class Vector2 {
    private float x;
    private float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static float dot(Vector2 v1, Vector2 v2) {
        return v1.getX() * v2.getX() + v1.getY() * v2.getY();
    }

    /**
     * A zero-length vector gives an infinite scalar and NaN components.
     */
    public static Vector2 normalize(Vector2 v) {
        float scalar = (float) (1.0 / v.length());
        return new Vector2(v.getX() * scalar, scalar * v.getY());
    }

    public static double angleBetween(Vector2 v1, Vector2 v2) {
        return Math.acos(dot(v1, v2) / (v1.length() * v2.length()));
    }

    /**
     * Rotates 90 degrees clockwise: (1,0) becomes (0,-1).
     */
    public static Vector2 perpendicular(Vector2 v) {
        return new Vector2(v.getY(), -v.getX());
    }

    public static double angleDegrees(Vector2 a, Vector2 b) {
        return Math.toDegrees(angleBetween(a, b));
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public double length() {
        return (Math.sqrt(x * x + y * y));
    }

    /**
     * Converts the counterclockwise-from-+x angle into a clockwise-from-+y bearing: (0,1) gives 0,
     * (1,0) gives 90, and (0,-1) has atan2 -90, shifted to 270, then 90-270+360 = 180.
     */
    public double getBearing() {
        double angle = Math.toDegrees(Math.atan2(this.y, this.x));
        if (angle < 0.0F) {
            angle += 360.0F;
        }
        if (0.0F <= angle && angle <= 90.0F) {
            angle = 90.0F - angle;
        } else if (90.0F < angle && angle <= 360.0F) {
            angle = (90.0F - angle + 360.0F);
        }
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }
}
