/*
 * Wraps a column-major 4x4 float array and forwards to android.opengl.Matrix. Methods returning
 * this, such as translate, scale, rotate and setIdentity, change the matrix in place and can be
 * chained. multiply, invert, transpose and multiplyVector build a new result and leave this matrix
 * as it was. setPerspective and setLookAt reset to identity and then overwrite the matrix.
 */
package com.midaza.gl.matrix;

import android.opengl.Matrix;
import android.os.Build;

import com.midaza.gl.matrix.vector.Vector3;
import com.midaza.gl.matrix.vector.Vector4;
import com.midaza.gl.util.MatrixUtils;

/**
 * Description:
 * 四阶矩阵（4*4）
 */
public class Matrix4 {

    private final float[] values;

    public Matrix4() {
        values = new float[16];
        setIdentity();
    }

    /**
     * Keeps the given array itself, so later writes through either reference are shared; it needs
     * at least 16 floats.
     */
    public Matrix4(float[] values) {
        this.values = values;
    }

    public float[] getValues() {
        return values;
    }

    public Vector4 multiplyVector(Vector4 vector4) {
        final float[] vector = vector4.getComponents();
        Vector4 returnMe = new Vector4();
        Matrix.multiplyMV(returnMe.getComponents(), 0, values, 0, vector, 0);
        return returnMe;
    }

    public Matrix4 setIdentity() {
        Matrix.setIdentityM(values, 0);
        return this;
    }

    public Matrix4 translate(float tx, float ty, float tz) {
        Matrix.translateM(values, 0, tx, ty, tz);
        return this;
    }

    public Matrix4 multiply(Matrix4 mm2) {
        return multiply(mm2.getValues());
    }

    /**
     * Result is this × mm2, so mm2 acts on a vector first, as in projection × view × model.
     */
    public Matrix4 multiply(float[] mm2) {
        Matrix4 output = new Matrix4();
        Matrix.multiplyMM(output.getValues(), 0, this.getValues(), 0, mm2, 0);
        return output;
    }

    public void setPerspective(float fieldOfView, float aspect, float zNear, float zFar) {
        this.setIdentity();
        // Matrix.perspectiveM is available only from API 14; older devices use the MatrixUtils
        // routine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Matrix.perspectiveM(values, 0, fieldOfView, aspect, zNear, zFar);
        } else {
            MatrixUtils.setPerspectiveM(values, 0, fieldOfView, aspect, zNear, zFar);
        }
    }

    public void setLookAt(Vector3 eye, Vector3 center, Vector3 up) {
        this.setIdentity();
        Matrix.setLookAtM(
                values, 0, eye.getX(), eye.getY(), eye.getZ(),
                center.getX(), center.getY(), center.getZ(),
                up.getX(), up.getY(), up.getZ());
    }

    public Matrix4 invert() {
        Matrix4 returnMe = new Matrix4();
        Matrix.invertM(returnMe.values, 0, this.getValues(), 0);
        return returnMe;
    }

    public Matrix4 scale(float sx, float sy, float sz) {
        Matrix.scaleM(values, 0, sx, sy, sz);
        return this;
    }

    public Matrix4 setRotation(float a, float x, float y, float z) {
        Matrix.setRotateM(values, 0, a, x, y, z);
        return this;
    }

    /**
     * Inverse transpose, which keeps transformed normals perpendicular to surfaces under
     * non-uniform scaling.
     */
    public Matrix4 normalMatrix() {
        return this.invert().transpose();
    }

    public Matrix4 rotate(float a, float x, float y, float z) {
        Matrix.rotateM(values, 0, a, x, y, z);
        return this;
    }

    /**
     * Element at index 4a+b moves to index 4b+a, so values[1] ends up at index 4 and values[12] at
     * index 3.
     */
    public Matrix4 transpose() {
        final float[] array = this.values;
        final float[] transposed = new float[]{
                array[0], array[4], array[8], array[12],
                array[1], array[5], array[9], array[13],
                array[2], array[6], array[10], array[14],
                array[3], array[7], array[11], array[15]};
        return new Matrix4(transposed);

    }

}
