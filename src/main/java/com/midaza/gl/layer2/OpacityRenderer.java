package com.midaza.gl.layer2;

import com.midaza.gl.render.GlBufferObject;

/**
 * Base for renderers that carry an opacity, starting at 1.
 */
public abstract class OpacityRenderer extends GlBufferObject {
    protected float opacity = 1.0f;
}
