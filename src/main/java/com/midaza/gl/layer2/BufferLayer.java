/*
 * Base for layers whose triangle meshes are built off the GL thread and then drawn from GPU
 * buffers. The first draw moves loadState from -1 to 0 and starts the subclass's loadAsync with
 * the owner's latch. Frames drawn while the state stays 0 draw nothing. Subclasses call uploadMesh
 * on the GL thread to create the vertex, color and index buffers. After that, draw binds those
 * buffers and issues indexed triangles, skipping layers that are culled or fully transparent.
 * release deletes all three buffers, and DEPTH_COMPARATOR sorts layers by extrusion height.
 */
package com.midaza.gl.layer2;

import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.marker.point.VertexCollection;
import com.midaza.gl.shader.MatrixProgram;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BufferLayer extends OpacityRenderer {

    /**
     * Orders layers by ascending getExtrusionHeight; equal heights compare as 0, so sorting keeps
     * their relative order.
     */
    public static final Comparator<BufferLayer> DEPTH_COMPARATOR = new Comparator<BufferLayer>() {
        // Testing the sign of the difference, rather than casting it to int, keeps fractional
        // gaps: 0.4 against 0.1 gives 1, where (int) 0.3 would give 0.
        public int compareDepth(BufferLayer a, BufferLayer b) {
            return a.getExtrusionHeight() - b.getExtrusionHeight() > 0 ? 1
                    : a.getExtrusionHeight() - b.getExtrusionHeight() < 0 ? -1 : 0;
        }

        @Override
        public int compare(BufferLayer a, BufferLayer b) {
            return compareDepth(a, b);
        }
    };
    /**
     * GL buffer names set by uploadMesh; 0 means the buffer has not been created yet, and draw
     * checks for that before binding.
     */
    protected int vertexBufferId;
    protected int indexBufferId;
    protected int colorBufferId;
    /**
     * Number of shorts in the index buffer, passed as the count to glDrawElements.
     */
    protected int indexCount;
    protected VertexCollection vertexData = null;
    /**
     * -1 before any load and 0 once the first draw has started loading; any other value lets draw
     * go ahead, and subclasses move it to 1 after uploading.
     */
    protected AtomicInteger loadState = new AtomicInteger(-1);
    /**
     * Supplies the load latch, the shader program and the GL context.
     */
    protected com.midaza.gl.layer.FeatureLayer owner;
    /**
     * Client-side copy of the color data, kept after uploadMesh so subclasses can rewrite it and
     * resend it with glBufferSubData.
     */
    protected FloatBuffer colorBuffer;

    BufferLayer(com.midaza.gl.layer.FeatureLayer owner) {
        this.owner = owner;

    }

    @Override
    public void draw(GLContext context) {
        // The compare-and-set means loadAsync starts only once, however often draw is reached; the
        // frame that starts it draws nothing.
        if (loadState.compareAndSet(-1, 0)) {
            loadAsync(this.owner.getLoadLatch());
        } else if (loadState.get() != 0) {
            // A zero opacity means fully transparent, so drawing is skipped.
            if (opacity == 0 || isCulled(context)) {
                return;
            }
            // Any id still 0 means uploadMesh has not finished, so there is nothing to bind.
            if (vertexBufferId == 0 || colorBufferId == 0 || indexBufferId == 0) {
                return;
            }

            MatrixProgram shaderProgram = this.owner.getProgram();
            shaderProgram.setOpacity(opacity);
            // Interleaved layout of 7 floats (28 bytes) per vertex: a 4-float position at byte 0
            // and a 3-float normal at byte 16.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);

            GLES20.glEnableVertexAttribArray(shaderProgram.positionLocation);
            GLES20.glVertexAttribPointer(shaderProgram.positionLocation, 4, GLES20.GL_FLOAT,
                    false, 28, 0);

            GLES20.glEnableVertexAttribArray(shaderProgram.normalLocation);
            GLES20.glVertexAttribPointer(shaderProgram.normalLocation, 3, GLES20.GL_FLOAT,
                    false, 28, 16);

            // Attribute pointers keep the buffer that was bound when they were set, so switching
            // ARRAY_BUFFER leaves position and normal reading from the vertex buffer.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colorBufferId);
            GLES20.glEnableVertexAttribArray(shaderProgram.colorLocation);
            // A stride of 0 means tightly packed, 4 color floats per vertex.
            GLES20.glVertexAttribPointer(shaderProgram.colorLocation, 4, GLES20.GL_FLOAT,
                    false, 0, 0);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    protected abstract void loadAsync(CountDownLatch countDownLatch);

    /**
     * Must run on the GL thread; it keeps indexCount and vertexData for later color edits. Sizes
     * are in bytes: floats times 4 and shorts times 2, so 90 indices upload 180 bytes.
     */
    protected void uploadMesh(short[] indices, int indexCount, VertexCollection vertexData) {
        this.indexCount = indexCount;
        this.vertexData = vertexData;

        float[] vertexArray = vertexData.getVertexArray();
        float[] bounds = vertexData.getCachedBounds();
        FloatBuffer vertices = createFloatBuffer(vertexArray);
        ShortBuffer indexBuffer = createShortBuffer(indices);

        // The array from getCachedBounds is what goes into the color buffer.
        this.colorBuffer = createFloatBuffer(bounds);

        vertexBufferId = generateBuffer();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexArray.length * 4,
                vertices, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        colorBufferId = generateBuffer();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colorBufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bounds.length * 4,
                this.colorBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        indexBufferId = generateBuffer();
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexCount * 2,
                indexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        // clear only resets position and limit, so colorBuffer keeps its contents and capacity for
        // reuse.
        vertices.clear();
        indexBuffer.clear();
        this.colorBuffer.clear();

    }

    /**
     * Checked every frame before drawing; returning true skips the layer.
     */
    protected abstract boolean isCulled(GLContext context);

    @Override
    public void release() {
        super.release();
        deleteBuffers(new int[]{vertexBufferId, indexBufferId, colorBufferId});
    }

    /**
     * The value DEPTH_COMPARATOR sorts on.
     */
    public abstract double getExtrusionHeight();
}
