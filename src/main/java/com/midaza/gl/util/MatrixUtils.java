package com.midaza.gl.util;

/**
 * Matrices are column-major 4x4 arrays, as OpenGL ES expects.
 */
@SuppressWarnings("unused")
public class MatrixUtils {

    // m0,m1,m2,m3
    // m4,m5,m6,m7
    // m8,m9,m10,m11
    // m12,m13,m14,m15

    public static float[] IDENTITY_MATRIX = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };

    /**
     * Define a projection matrix in terms of a field of view angle, an aspect ratio, and z clip planes.
     *
     * @param m      the float array that holds the perspective matrix
     * @param offset the offset into float array m where the perspective matrix data is written
     * @param fovy   field of view in y direction, in degrees
     * @param aspect width to height aspect ratio of the viewport
     * @param zNear  distance to the near clip plane
     * @param zFar   distance to the far clip plane
     */
    public static void setPerspectiveM(float[] m, int offset, float fovy, float aspect, float zNear, float zFar) {
        // Halving fovy converts it to radians: fovy·π/360. For example, fovy 90 gives tan(45°), so
        // f = 1.
        float f = 1.0f / (float) Math.tan(fovy * (Math.PI / 360.0));
        // This is negative when zNear < zFar, which maps depth into -1..1. zNear equal to zFar
        // divides by zero.
        float rangeReciprocal = 1.0f / (zNear - zFar);

        m[offset + 0] = f / aspect;
        m[offset + 1] = 0.0f;
        m[offset + 2] = 0.0f;
        m[offset + 3] = 0.0f;

        m[offset + 4] = 0.0f;
        m[offset + 5] = f;
        m[offset + 6] = 0.0f;
        m[offset + 7] = 0.0f;

        m[offset + 8] = 0.0f;
        m[offset + 9] = 0.0f;
        m[offset + 10] = (zFar + zNear) * rangeReciprocal;
        // The -1 in the w row makes w equal to -z, giving the perspective divide.
        m[offset + 11] = -1.0f;

        m[offset + 12] = 0.0f;
        m[offset + 13] = 0.0f;
        m[offset + 14] = 2.0f * zFar * zNear * rangeReciprocal;
        m[offset + 15] = 0.0f;
    }
}
