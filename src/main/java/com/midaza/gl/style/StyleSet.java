/*
 * Mutable holder for one style's colors, each a Vector4, plus a Vector3 offset, with a plain
 * getter and setter for each field. Setters store the given vector without copying or checking it,
 * so callers share it.
 */
package com.midaza.gl.style;

import com.midaza.gl.matrix.vector.Vector3;
import com.midaza.gl.matrix.vector.Vector4;

public class StyleSet {
    /**
     * Every field starts null, and its getter returns null until the matching setter is called.
     */
    private Vector4 fillColor;
    private Vector4 strokeColor;
    private Vector4 outlineColor;
    private Vector4 haloColor;
    private Vector4 labelColor;
    private Vector4 shadowColor;
    private Vector3 offset;

    public Vector4 getFillColor() {
        return fillColor;
    }

    public void setOffset(Vector3 offset) {
        this.offset= offset;
    }

    public void setFillColor(Vector4 fillColor) {
        this.fillColor = fillColor;
    }

    public Vector4 getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(Vector4 strokeColor) {
        this.strokeColor = strokeColor;
    }

    public Vector4 getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(Vector4 outlineColor) {
        this.outlineColor = outlineColor;
    }

    public Vector4 getHaloColor() {
        return haloColor;
    }

    public void setHaloColor(Vector4 haloColor) {
        this.haloColor = haloColor;
    }

    public Vector4 getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(Vector4 labelColor) {
        this.labelColor = labelColor;
    }

    public Vector4 getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(Vector4 shadowColor) {
        this.shadowColor = shadowColor;
    }


    public Vector3 getOffset() {
        return offset;
    }
}
