/*
 * GL drawable contract: per-frame draw, resource release and a priority limited to 0–10.
 */
package com.midaza.gl.render;

import android.support.annotation.IntRange;

import com.midaza.gl.GLContext;

/**
 *  Basic GL Renderable interface
 */
public interface GlRenderable {

    void draw(GLContext context);
    void release();
    @IntRange(from=0L, to=10L)
    int getPriority();
}
