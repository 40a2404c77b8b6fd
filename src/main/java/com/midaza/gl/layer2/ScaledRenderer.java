package com.midaza.gl.layer2;

import com.midaza.gl.render.GlBufferObject;

/**
 * Base for renderers that carry a scale factor, starting at 1.
 */
public abstract class ScaledRenderer extends GlBufferObject {
    protected float scale = 1.0f;
}
