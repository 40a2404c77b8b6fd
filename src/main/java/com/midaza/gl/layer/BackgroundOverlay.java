/*
 * Fills the frame behind everything else, either with a solid clear color or with a bitmap
 * stretched over the whole viewport. In color mode draw only clears, so applyClearColor must run
 * before draw for the stored color to reach glClearColor. In textured mode a bitmap is uploaded as
 * a GL texture and a four-vertex full-screen quad is built, with the texture program created
 * lazily by setTextured(true); draw then clears and renders the quad. Unlike the base class, draw
 * does not check the visible flag.
 */
package com.midaza.gl.layer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;

import com.midaza.gl.GLContext;
import com.midaza.gl.buffer.VertexBuffer;
import com.midaza.gl.shader.TextureProgram;
import com.midaza.gl.util.BitmapLoader;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.TextureUtils;

public class BackgroundOverlay extends AbstractOverlay {

    /**
     * Four vertices of six floats each: clip-space x, y, z, w followed by texture s, t. The
     * top-left corner (-1, 1) takes texture coordinate (0, 0), so the bitmap's first row lands at
     * the top of the screen, and drawn as a triangle strip the four corners cover the whole
     * viewport.
     */
    private static final float[] QUAD_VERTICES =
            {
                    -1.0f, 1.0f, 0f, 1f, 0f, 0,
                    -1.0f, -1.0f, 0f, 1f, 0f, 1,
                    1.0f, 1.0f, 0f, 1f, 1, 0,
                    1.0f, -1.0f, 0f, 1f, 1, 1
            };

    private TextureProgram program = null;
    private float red = 1.0f;
    private float green = 1.0f;
    private float blue = 1.0f;
    private boolean textured = false;
    private VertexBuffer mesh;
    private int textureId;
    private int drawableResId  = -1;

    public BackgroundOverlay(GLContext context, float red, float green, float blue) {
        super(context, "Background");
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * Falls back to the solid color when the asset cannot be loaded; setTextured(false) comes
     * first because setBackgroundColor ignores colors while textured.
     */
    public BackgroundOverlay(GLContext context, String bitmapAssetPath, int color) {
        super(context, "Background");
        Bitmap bitmap = BitmapLoader.loadFromAssets(context.getContext(), bitmapAssetPath);
        if (bitmap != null) {
            setTextured(true);
            uploadBitmap(bitmap);
        } else {
            setTextured(false);
            setBackgroundColor(color);
        }
    }

    private void uploadBitmap(Bitmap bitmap) {
        // Deletes the previous texture before replacing it, so repeated uploads do not leave old
        // GL textures behind; 0 means none has been created yet.
        if(this.textureId != 0){
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        this.textureId = TextureUtils.createTexture(bitmap, false, true);
        this.mesh = new VertexBuffer(QUAD_VERTICES, 4, null);
        // Also creates the texture program when it does not exist yet
        setTextured(true);
    }

    public void setBackgroundColor(@ColorInt int color) {
        if (!isTextured()) {
            red = ColorUtils.red(color);
            green = ColorUtils.green(color);
            blue = ColorUtils.blue(color);
        }
    }

    @Override
    public void draw(GLContext context) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (isTextured() && textureId != 0) {
            onDraw(context);
        }
    }

    @Override
    protected void onDraw(GLContext context) {
        context.disableDepthTest();
        program.use();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // Set the sampler texture unit to our texture unit.
        GLES20.glUniform1i(program.textureUnitLocation, 0);

        // Position reads four floats and texture coordinates two, both with a 24-byte stride,
        // matching the six floats per vertex in QUAD_VERTICES.
        this.mesh.setAttributePointer(0, program.positionLocation, 4, 24);
        this.mesh.setAttributePointer(4, program.textureCoordinatesLocation, 2, 24);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.mesh.getComponentCount());
    }

    public boolean isTextured() {
        return textured;
    }

    public void setTextured(boolean textured) {
        this.textured = textured;
        if (textured && this.program == null) {
            this.program = new TextureProgram(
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

    public boolean setDrawable(@DrawableRes int resId) {
        // Reloads only when the resource id changes; drawableResId starts at -1, so the first call
        // with a real resource id uploads. The result is always true.
        if(this.drawableResId != resId) {
            uploadBitmap(TextureUtils.loadBitmapResource(context.getContext(), resId));
            this.drawableResId = resId;
        }
        return true;
    }

    public void applyClearColor() {
        GLES20.glClearColor(red, green, blue, 1.0f);
    }
}
