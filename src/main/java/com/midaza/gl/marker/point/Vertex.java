package com.midaza.gl.marker.point;

/**
 * Represents a single point vertex with metadata.
 *
 */

public class Vertex {

    /**
     * point position x coordinate
     */
    public float x;

    /**
     * point position y coordinate
     */
    public float y;

    /**
     * point position z coordinate
     */
    public float z;

    /**
     * right bound
     */
    public float right;

    /**
     * up bond
     */
    public float top;

    /**
     * left bound
     */
    public float left;

    /**
     * down bound
     */
    public float bottom;

    /**
     * w constant
     */
    public final float w = 1;

    /**
     * point size x
     */
    public float sizeX;
    /**
     * point size y
     */
    public float sizeY;

    /**
     * point size z
     */
    public float sizeZ;

    /**
     * offset
     */
    public float offsetX;

    /**
     * offset
     */
    public float offsetY;


    /**
     * Optional tag that updateBounds matches against; equals and hashCode include it, so two
     * vertices differing only by label are separate entries.
     */
    public String label;

    public Vertex() {
    }

    /**
     * Note the parameter naming: w and h fill sizeX and sizeY, and scale fills sizeZ; the constant
     * w field stays 1.
     */
    public Vertex(float x, float y, float z, float l, float t, float r, float b, float w, float h, float scale) {
        this.x = x;
        this.y = y;
        this.z = z;

        this.left = l;
        this.top = t;
        this.right = r;
        this.bottom = b;

        this.sizeX = w;
        this.sizeY = h;
        this.sizeZ = scale;
    }

    public Vertex(String label, float x, float y, float z, float l, float t, float r, float b, float w, float h, float scale) {
        this(x, y, z, l, t, r, b, w, h, scale);
        this.label = label;
    }

    /**
     * Set vertex point position
     *
     * @param x x coordinate
     * @param y y coordinate
     * @param z z coordinate
     * @return Vertex
     */
    public Vertex setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;

        return this;
    }

    /**
     * Set vertex point bounds
     *
     * @param l the bound of the vertex point in a left of the rectangle
     * @param t the bound of the vertex point in a up of the rectangle
     * @param r the bound of the vertex point in a right of the rectangle
     * @param b the bound of the vertex point in a down of the rectangle
     * @return Vertex
     */
    public Vertex setBounds(float l, float t, float r, float b) {
        this.left = l;
        this.top = t;
        this.right = r;
        this.bottom = b;
        return this;
    }

    /**
     * Set vertex point size
     *
     * @param w x axis size
     * @param h y axis size
     * @param scale z axis scale
     * @return Vertex
     */
    public Vertex setSize(float w, float h, float scale) {
        this.sizeX = w;
        this.sizeY = h;
        this.sizeZ = scale;
        return this;
    }


    /**
     * Compares every float with Float.compare, so NaN equals NaN and 0.0f differs from -0.0f,
     * matching the bit-based hashCode.
     */
    @Override
    public boolean equals(Object obj) {

        boolean bEq = false;
        if (this == obj) {
            bEq = true;
        }
        else if ((obj instanceof Vertex)) {
            Vertex v2 = (Vertex)obj;
            if (Float.compare(v2.x, x) == 0 && Float.compare(v2.y, y) == 0
                    && Float.compare(v2.z, z) == 0 && Float.compare(v2.w, w) == 0
                    && Float.compare(v2.left, left) == 0 && Float.compare(v2.top, top) == 0
                    && Float.compare(v2.right, right) == 0 && Float.compare(v2.bottom, bottom) == 0
                    && Float.compare(v2.offsetX, offsetX) == 0 && Float.compare(v2.offsetY, offsetY) == 0
                    && Float.compare(v2.sizeX, sizeX) == 0
                    && Float.compare(v2.sizeY, sizeY) == 0 && Float.compare(v2.sizeZ, sizeZ) == 0) {
                bEq = !(label != null ? !label.equals(v2.label) : v2.label != null);
            }
        }
        return bEq;
    }

    /**
     * Zero-valued fields contribute 0 rather than their bits; since -0.0f != 0 is false, a -0.0f
     * field hashes as 0 while equals still tells it from 0.0f, which keeps the contract because
     * unequal objects may share a hash.
     */
    @Override
    public int hashCode() {
        int i = x != 0 ? Float.floatToIntBits(x) : 0;
        i = 31 * i + (y != 0.0F ? Float.floatToIntBits(y) : 0);
        i = 31 * i + (z != 0.0F ? Float.floatToIntBits(z) : 0);
        // The w term is a fixed contribution because w is the constant 1.
        i = 31 * i + (Float.floatToIntBits(1) != 0.0F ? Float.floatToIntBits(1) : 0);
        i = 31 * i + (left != 0.0F ? Float.floatToIntBits(left) : 0);
        i = 31 * i + (top != 0.0F ? Float.floatToIntBits(top) : 0);
        i = 31 * i + (right != 0.0F ? Float.floatToIntBits(right) : 0);
        i = 31 * i + (bottom != 0.0F ? Float.floatToIntBits(bottom) : 0);
        i = 31 * i + (offsetX != 0.0F ? Float.floatToIntBits(offsetX) : 0);
        i = 31 * i + (offsetY != 0.0F ? Float.floatToIntBits(offsetY) : 0);
        i = 31 * i + (sizeX != 0.0F ? Float.floatToIntBits(sizeX) : 0);
        i = 31 * i + (sizeY != 0.0F ? Float.floatToIntBits(sizeY) : 0);
        i = 31 * i + (sizeZ != 0.0F ? Float.floatToIntBits(sizeZ) : 0);
        i = 31 * i + (label != null ? label.hashCode() : 0);
        return i;
    }
}
