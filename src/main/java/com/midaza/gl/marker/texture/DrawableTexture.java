/*
 * Lets marker textures be drawn as GlRenderable objects without adding methods.
 */
package com.midaza.gl.marker.texture;

import com.midaza.gl.render.GlRenderable;

public interface DrawableTexture extends GlRenderable {
}
