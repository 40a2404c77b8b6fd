package com.midaza.gl.view;

/**
 * Frame-rate mode handed to the renderer through MapSurfaceView.setFpsListener; the renderer
 * starts with DEFAULT.
 */
public interface FpsListener {
    FpsListener DEFAULT = new FpsListener() {
    };
}
