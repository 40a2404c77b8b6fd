/*
 * Loads a bitmap asset once at construction, uploads it as a texture and compiles a pass-through
 * shader, then draws it as a screen-aligned quad. setPosition stores a top-left pixel corner and
 * calls updateVertices, which turns that corner and the bitmap's pixel size into normalized device
 * coordinates for the current surface size. onDraw draws only once both a texture and a mesh
 * exist, so the quad appears only after a position has been set on a non-empty surface.
 */
package com.midaza.gl.layer;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.buffer.VertexBuffer;
import com.midaza.gl.shader.TextureProgram;
import com.midaza.gl.util.BitmapLoader;
import com.midaza.gl.util.TextureUtils;

/**
 * The map logo: a textured quad in screen space whose top-left corner is placed in pixels, drawn
 * over all layers. Nothing is drawn when the asset is missing.
 */
public class BitmapSprite extends AbstractOverlay {

    private static final String LOGO_ASSET = "logo.png";

    private TextureProgram program;
    private VertexBuffer mesh;
    private int textureId;
    private int bitmapWidth;
    private int bitmapHeight;
    private float x;
    private float y;

    public BitmapSprite(GLContext context) {
        super(context, "BitmapSprite");
        Bitmap bitmap = BitmapLoader.loadFromAssets(context.getContext(), LOGO_ASSET);
        if (bitmap != null) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            textureId = TextureUtils.createTexture(bitmap, false, true);
            program = new TextureProgram(
                    "attribute vec4 a_Position;\n" +
                    "attribute vec2 a_TextureCoordinates;\n" +
                    "varying vec2 v_TextureCoordinates;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    v_TextureCoordinates = a_TextureCoordinates;\n" +
                    "    gl_Position =  a_Position;\n" +
                    "}",
                    "precision mediump float;\n" +
                    "uniform sampler2D u_TextureUnit;\n" +
                    "varying vec2 v_TextureCoordinates;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates);\n" +
                    "}");
        }
    }

    /**
     * Rebuilds the quad from the pixel position and the surface size; x, y, z, w then u, v per
     * vertex, as in BackgroundOverlay.
     */
    public void updateVertices(GLContext context) {
        // A zero-sized surface would divide by zero, so the previous mesh, or none, is kept.
        if (context.getWidth() == 0 || context.getHeight() == 0) {
            return;
        }
        // Pixels map to clip space with x growing right and y flipped so that pixel 0 is the top
        // edge; on a 1000-pixel-wide surface, x = 250 gives left = 0.5 - 1 = -0.5, and a
        // 100-pixel-wide bitmap gives right = 0.7 - 1 = -0.3.
        float left = 2f * x / context.getWidth() - 1f;
        float right = 2f * (x + bitmapWidth) / context.getWidth() - 1f;
        float top = 1f - 2f * y / context.getHeight();
        float bottom = 1f - 2f * (y + bitmapHeight) / context.getHeight();
        // The order top-left, bottom-left, top-right, bottom-right forms two triangles as a
        // triangle strip, and v runs from 0 at the top edge to 1 at the bottom.
        mesh = new VertexBuffer(new float[]{
                left, top, 0f, 1f, 0f, 0f,
                left, bottom, 0f, 1f, 0f, 1f,
                right, top, 0f, 1f, 1f, 0f,
                right, bottom, 0f, 1f, 1f, 1f
        }, 4, null);
    }

    public void setPosition(GLContext context, float x, float y) {
        this.x = x;
        this.y = y;
        updateVertices(context);
    }

    @Override
    protected void onDraw(GLContext context) {
        // This returns when the asset failed to load, since textureId stays 0 and program stays
        // null, or when no position has been set yet.
        if (textureId == 0 || mesh == null) {
            return;
        }
        // Depth testing is turned off so that scene depth cannot hide the quad.
        context.disableDepthTest();
        program.use();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(program.textureUnitLocation, 0);
        // Each vertex is six floats, or 24 bytes: the position starts at float 0 with four
        // components, and the texture coordinates start at float 4 with two.
        mesh.setAttributePointer(0, program.positionLocation, 4, 24);
        mesh.setAttributePointer(4, program.textureCoordinatesLocation, 2, 24);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mesh.getComponentCount());
    }
}
