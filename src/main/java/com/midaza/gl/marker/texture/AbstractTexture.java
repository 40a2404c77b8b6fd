/*
 * Base for marker textures, holding the GL texture name, a load state and a pixel size for
 * subclasses to fill in. releaseTexture deletes the GL texture only when state is READY and the id
 * is nonzero.
 */
package com.midaza.gl.marker.texture;

import android.opengl.GLES20;

public abstract class AbstractTexture implements DrawableTexture {

    protected int textureId;

    protected int state = NONE;

    protected static final int NONE = 0;

    protected static final int READY = 1;

    protected static final int ERROR = -1;

    protected int width = 0;

    protected int height = 0;

    @Override
    public int getPriority() {
        // Every subclass reports priority 5 unless it overrides this.
        return 5;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    @Override
    public void release() {
    }

    /**
     * Leaves textureId and state unchanged after deleting.
     */
    public void releaseTexture() {
        if ((this.state == READY) && (this.textureId != 0)) {
            GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
        }
    }
}
