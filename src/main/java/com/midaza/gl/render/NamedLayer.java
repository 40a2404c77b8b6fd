package com.midaza.gl.render;

/**
 * Interface for named layers that can be shown or hidden
 */
public interface NamedLayer extends GlRenderable {
    /**
     * The name identifies the layer when it is shown or hidden.
     */
    String getName();
    void setVisible(boolean visible);
}
