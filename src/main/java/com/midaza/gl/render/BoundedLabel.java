/*
 * Label exposing bounds and visibility flags for LabelManager's collision pass.
 */
package com.midaza.gl.render;

import android.graphics.RectF;

public interface BoundedLabel extends GlRenderable {
    RectF getBounds();
    void setVisible(boolean visible);
    boolean isVisible();
    boolean isCollidable();
}
