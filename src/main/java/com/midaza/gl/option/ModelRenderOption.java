/*
 * Holds how a 3D model is placed on the map: a center coordinate, a scale factor and a rotation
 * for each of the three axes. Callers check validate before using an option. The no-arg
 * constructor leaves center null and scale 0, so validate fails until both are set.
 */
package com.midaza.gl.option;

import com.midaza.gl.geometry.Coordinate;

public class ModelRenderOption {
    /**
     * 3D模型放大倍数
     */
    private float scaleFactor;
    /**
     * 3D模型在图中位置
     */
    private Coordinate center;
    private float rotateX;
    private float rotateY;
    private float rotateZ;

    public ModelRenderOption() {

    }

    public ModelRenderOption(Coordinate center, float scaleFactor, float rotateX, float rotateY, float rotateZ) {
        this.scaleFactor = scaleFactor;
        this.center = center;
        this.rotateX = rotateX;
        this.rotateY = rotateY;
        this.rotateZ = rotateZ;
    }

    public Coordinate getCenter() {
        return center;
    }

    public float getRotateX() {
        return rotateX;
    }

    public float getRotateY() {
        return rotateY;
    }

    public float getRotateZ() {
        return rotateZ;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setCenter(Coordinate center) {
        this.center = center;
    }

    public void setRotateX(float rotateX) {
        this.rotateX = rotateX;
    }

    public void setRotateY(float rotateY) {
        this.rotateY = rotateY;
    }

    public void setRotateZ(float rotateZ) {
        this.rotateZ = rotateZ;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    public String toString() {
        return "ModelRenderOption{" +
               "scaleFactor=" + scaleFactor +
               ", center=" + center +
               ", rotateX=" + rotateX +
               ", rotateY=" + rotateY +
               ", rotateZ=" + rotateZ +
               '}';
    }

    /**
     * Needs a non-null center and a scale above zero; for example, a scale of 0 or -1 fails.
     */
    public boolean validate() {
        return center != null && !(scaleFactor <= 0);
    }
}
