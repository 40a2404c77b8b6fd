/*
 * Mutable 3D float vector backed by a three-element array; static helpers return new vectors,
 * while set and normalizeInPlace change this one.
 */
package com.midaza.gl.matrix.vector;

import android.annotation.SuppressLint;

/**
 * Description:
 * 三维向量
 */
public class Vector3 {

    private final float[] components;

    public Vector3() {
        this(0, 0, 0);
    }

    public Vector3(float x, float y, float z) {
        components = new float[3];
        components[0] = x;
        components[1] = y;
        components[2] = z;
    }

    public float getX() {
        return components[0];
    }

    public float getY() {
        return components[1];
    }

    public float getZ() {
        return components[2];
    }

    /**
     * Returns the backing array itself, so writes through it change this vector.
     */
    public float[] getComponents() {
        return components;
    }

    public void set(float x, float y, float z) {
        components[0] = x;
        components[1] = y;
        components[2] = z;
    }

    /**
     * Unit vector turned counterclockwise from +y by the given degrees: 0 gives (0,1,0) and 90
     * gives (-1,0,0).
     */
    public static Vector3 fromAngle(double degrees) {
        return new Vector3((float) (-Math.sin(Math.toRadians(degrees))), (float) (Math.cos(Math.toRadians(degrees))), 0);
    }

    /**
     * A zero vector makes scalar infinite and every component NaN; normalize does the same
     * arithmetic on a copy.
     */
    public void normalizeInPlace() {
        float scalar = (float) (1.0 / this.length());
        components[0] = components[0] * scalar;
        components[1] = components[1] * scalar;
        components[2] = scalar * components[2];
    }

    public static Vector3 normalize(Vector3 v1) {
        float scalar = (float) (1.0 / v1.length());
        return new Vector3(v1.components[0] * scalar,
                v1.components[1] * scalar,
                scalar * v1.components[2]);
    }

    /**
     * Component-wise v1 minus v2, e.g. subtract(target, eye) points from eye toward target.
     */
    public static Vector3 subtract(Vector3 v1, Vector3 v2) {
        return new Vector3(v1.getX() - v2.getX(),
                v1.getY() - v2.getY(),
                v1.getZ() - v2.getZ());
    }

    public static float dot(Vector3 v1, Vector3 v2) {
        return (v1.components[0] * v2.components[0] + v1.components[1] * v2.components[1] + v1.components[2] * v2.components[2]);
    }

    /**
     * Right-handed: (1,0,0) cross (0,1,0) gives (0,0,1).
     */
    public static Vector3 cross(Vector3 v1, Vector3 v2) {
        return new Vector3(
                v1.components[1] * v2.components[2] - v1.components[2] * v2.components[1],
                v1.components[2] * v2.components[0] - v1.components[0] * v2.components[2],
                v1.components[0] * v2.components[1] - v1.components[1] * v2.components[0]
        );
    }

    public double length() {
        return Math.sqrt(components[0] * components[0] +
                components[1] * components[1] + components[2] * components[2]);
    }

    /**
     * Prints six decimals per component in the default locale, so the decimal separator may be a
     * comma.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("(%f,%f,%f)", components[0], components[1], components[2]);
    }
}
