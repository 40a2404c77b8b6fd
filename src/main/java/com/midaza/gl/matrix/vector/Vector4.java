/*
 * Four-component float vector used as the homogeneous input and output of Matrix4.multiplyVector.
 */
package com.midaza.gl.matrix.vector;

import java.util.Arrays;

/**
 * Description:
 * 四维向量
 */
public class Vector4 {

    private final float[] components;

    public Vector4() {
        components = new float[4];
    }

    public Vector4(float x, float y, float z, float w) {
        components = new float[4];
        components[0] = x;
        components[1] = y;
        components[2] = z;
        components[3] = w;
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

    public float getW() {
        return components[3];
    }

    /**
     * Returns the backing array, into which Matrix4.multiplyVector writes its result; with no
     * setters, this is the only way components change.
     */
    public float[] getComponents() {
        return components;
    }

    @Override
    public String toString() {
        return "Vec4{" +
                "val=" + Arrays.toString(components) +
                '}';
    }
}
