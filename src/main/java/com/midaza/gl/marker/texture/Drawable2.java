package com.midaza.gl.marker.texture;

import com.midaza.gl.render.GlRenderable;

/**
 * Marker type for drawable textures, adding nothing to GlRenderable.
 */
public interface Drawable2 extends GlRenderable {
}
