/*
 * Base for model containers: holds the shared vertex array, the material library and an
 * axis-aligned bounding box grown point by point; subclasses decide how added meshes are stored.
 */
package com.midaza.gl.render.geometry;

public abstract class ShapeContainer{
    public static final class BoundBox {
        public float left,right,top,bottom,near,far;
        @Override
        public String toString() {
            return "BoundBox{" +
                    "left=" + left +
                    ", right=" + right +
                    ", top=" + top +
                    ", bottom=" + bottom +
                    ", near=" + near +
                    ", far=" + far +
                    '}';
        }
    }
    protected MaterialLibrary materialLibrary;
    protected final BoundBox bounds = new BoundBox();
    protected float[] vertices;

    /**
     * Widens each side only when the point lies beyond it. All six sides start at 0, so the box
     * always includes the origin; the points (2, 3, 4) and (5, 1, 6) give left 0, right 5, bottom
     * 0, top 3, near 0, far 6.
     */
    public void expandBounds(float x, float y, float z) {
        if (x < bounds.left) bounds.left = x;
        if (x > bounds.right) bounds.right = x;
        if (y < bounds.bottom) bounds.bottom = y;
        if (y > bounds.top) bounds.top = y;
        if (z < bounds.near) bounds.near = z;
        if (z > bounds.far) bounds.far = z;
    }

    public abstract void addShape(Mesh shape);

    public void setMaterialLibrary(MaterialLibrary materialLibrary) {
        this.materialLibrary = materialLibrary;
    }

    public void setVertices(float[] vertices) {
        this.vertices = vertices;
    }

    public MaterialLibrary getMaterialLibrary() {
        return materialLibrary;
    }

    public float[] getVertices() {
        return vertices;
    }
}
