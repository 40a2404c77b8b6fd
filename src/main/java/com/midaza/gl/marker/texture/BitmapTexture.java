/*
 * Draws one bitmap as a textured quad placed at a marker's coordinate. create clamps the anchors,
 * then load uploads the bitmap, converts the coordinate to local space and builds the quad, the
 * anchor offset and the view radius. draw rebuilds the model-view matrix from the translation and
 * the camera on every frame, culls only when the camera is near, and draws through the program
 * given to setProgram, which must be set first. getBounds gives a padded screen rectangle around
 * the projected coordinate.
 */
package com.midaza.gl.marker.texture;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.shader.ShaderProgram;
import com.midaza.gl.shader.TextureMatrixProgram;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.matrix.vector.Vector3;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.MathUtils;
import com.midaza.gl.util.TextureUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BitmapTexture extends AbstractTexture {

    private TextureMatrixProgram program;

    private FloatBuffer vertexBuffer;//顶点buffer

    private FloatBuffer texCoordBuffer;//纹理顶点buffer

    // 标注点在本地坐标系下的x坐标
    private float localX;

    // 标注点在本地坐标系下的y坐标
    private float localY;

    // 图标的渲染偏移量
    private float offsetX;

    // 图标的渲染偏移量
    private float offsetY;

    // 用于可见性判断的纹理半径
    private double radius = 0.058889999985694885;

    // 标注的地理坐标
    private Coordinate origin;

    // 原点在标注坐标系下的水平比例 （0.0~1.0）
    private float anchorX;

    // 原点在标注坐标系下的垂直比例
    private float anchorY;

    // 最终的变换矩阵
    private Matrix4 modelViewMatrix;

    // 平移到标注点的矩阵
    private Matrix4 translationMatrix;

    /**
     * Pairs in order with the four quad vertices: top-left gets (0,0), bottom-left (0,1),
     * top-right (1,0) and bottom-right (1,1).
     */
    private static final float[] TEX_COORDS = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};

    private float opacity;

    /**
     * A null or recycled bitmap still returns a texture, in the ERROR state, so draw and getBounds
     * ignore it instead of failing.
     */
    public static BitmapTexture create(final GLContext context, final Coordinate coordinate, final Bitmap bitmap, final float scale,float anchorX,float anchorY) {
        BitmapTexture texture = new BitmapTexture(anchorX,anchorY);
        if ((bitmap != null) && (!bitmap.isRecycled())) {
            texture.load(context, coordinate, bitmap, scale);
            return texture;
        }

        texture.state = ERROR;
        return texture;
    }

    /**
     * Uses a centered anchor of 0.5, 0.5.
     */
    private BitmapTexture() {
        modelViewMatrix = new Matrix4();
        translationMatrix = new Matrix4();
        opacity = 1.0f;
        origin = null;
        anchorX = 0.5f;
        anchorY = 0.5f;
    }

    /**
     * Anchors outside 0 to 1 are clamped, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
     */
    private BitmapTexture(float anchorX, float anchorY) {
        modelViewMatrix = new Matrix4();
        translationMatrix = new Matrix4();
        opacity = 1.0f;
        origin = null;
        this.anchorX= MathUtils.clamp(anchorX, 0.0f, 1.0f);
        this.anchorY= MathUtils.clamp(anchorY, 0.0f, 1.0f);
    }

    private void load(final GLContext context, final Coordinate coordinate, final Bitmap bitmap, final float scale) {
        if ((bitmap == null) || (bitmap.isRecycled())) {
            Logger.debug("BitmapTexture", "Could not decode the bitmap.");
            return;
        }
        // 如果之前加载过纹理，则释放
        if (this.textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
        }
        origin = coordinate;
        // The cast truncates, so a 101-pixel bitmap at scale 0.5 gives 50.
        int scaledWidth = (int)(bitmap.getWidth() * scale);
        int scaledHeight = (int)(bitmap.getHeight() * scale);
        textureId = TextureUtils.createTexture(bitmap, false);
        localX = (float)context.toLocalX(coordinate.x);
        localY = (float)context.toLocalY(coordinate.y);
        translationMatrix.translate(localX, localY, 0.0F);
        //纹理半宽
        float halfWidth = scaledWidth / 2.0F / 600;
        //纹理半高
        float halfHeight = scaledHeight / 2.0F / 600;
        // The multiply and divide by 2 cancel, so this is halfWidth times the view width; a
        // 120-pixel bitmap at scale 0.5 gives halfWidth 0.05 and, on a 1080-wide view, width 54.
        float screenWidth = halfWidth * 2.0F / 2.0F * context.getWidth();
        float screenHeight = halfHeight * 2.0F / 2.0F * context.getHeight();
        width = (int)screenWidth;
        height = (int)screenHeight;
        float[] vertices = { -halfWidth, halfHeight, -halfWidth, -halfHeight, halfWidth, halfHeight, halfWidth, -halfHeight };
        // With anchorX 1.0 and halfWidth 0.1 the quad shifts left by 0.1, so its right edge sits on
        // the marker point.
        offsetX = (0.5F - this.anchorX) * halfWidth * 2.0F;
        // The Y offset has the opposite sign to X: anchorY 1.0 moves the quad by +halfHeight and
        // anchorY 0.0 by -halfHeight.
        offsetY = (this.anchorY - 0.5F) * halfHeight * 2.0F;
        // The larger half-extent becomes the radius of the sphere tested against the frustum.
        radius = halfWidth > halfHeight ? halfWidth : halfHeight;

        // Direct buffers in native order at 4 bytes per float; put leaves the position at the end,
        // so draw rewinds to 0 before use.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertices);
        texCoordBuffer = ByteBuffer.allocateDirect(TEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(TEX_COORDS);

        modelViewMatrix = translationMatrix.multiply(context.getCameraViewMatrix());

        // READY is set only after the texture, buffers and matrices exist, and draw checks for it.
        state = READY;
    }

    @Override
    public void draw(GLContext context) {


        if (state == READY) {
            // Rebuilt on every frame so camera movement takes effect, with the anchor offset
            // applied on top afterwards.
            modelViewMatrix = translationMatrix.multiply(context.getCameraViewMatrix());

            //偏移量计算
            modelViewMatrix.translate(offsetX, offsetY, 0.0F);

            //距离较近时判断是否在视野内
            if ((context.getCameraDistanceSquared() < 20.0D) && (!isInView(context))) {
                // Culling happens only when the squared camera distance is below 20; farther away
                // the quad is always drawn.
                return;
            }

            // program stays null until setProgram is called.
            this.program.setMatricesAndBindTexture(context.getViewMatrix(), context.getCamera().getViewMatrix(), modelViewMatrix, textureId);
            this.program.setOpacity(opacity);

            vertexBuffer.position(0);
            // Two floats per vertex, tightly packed, so the stride is 0.
            GLES20.glVertexAttribPointer(program.positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(program.positionLocation);

            texCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(program.getTextureCoordLocation(), 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
            GLES20.glEnableVertexAttribArray(program.getTextureCoordLocation());

            // Four strip vertices make the two triangles of the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

    }

    private boolean isInView(GLContext context) {
        // The aspect ratio uses float division, so a 1080 by 1920 view gives 0.5625.
        return context.getCamera().isInFrustum(new Vector3(localX, localY, 0.0F), radius, context.getFarPlane(), context.getNearPlane(), context.getFieldOfView(), (float) context.getWidth() / context.getHeight());
    }

    public void setProgram(ShaderProgram shaderProgram) {
        this.program = ((TextureMatrixProgram)shaderProgram);
    }

    /**
     * Returns null when the texture is not READY, is outside the view, or has no screen point.
     */
    public RectF getBounds(GLContext context) {
        if (state != READY) {
            return null;
        }
        if (!isInView(context)) {
            return null;
        }
        Coordinate screenPoint = toScreen(context);
        if (screenPoint == null) {
            return null;
        }
        // The full pixel width and height go in as half-extents, with 10 pixels of padding added;
        // a point at (200,300) with width 54 and height 40 gives (136, 250, 264, 350).
        float halfWidth = getWidth();
        float halfHeight = getHeight();

        return new RectF((float)screenPoint.x - halfWidth - 10.0F, (float)screenPoint.y - halfHeight - 10.0F, (float)screenPoint.x + halfWidth + 10.0F, (float)screenPoint.y + halfHeight + 10.0F);
    }

    /**
     * origin is null until load succeeds.
     */
    private Coordinate toScreen(GLContext context) {
        if (origin == null) {
            return null;
        }
        return context.worldToScreen(origin);
    }
}
