/*
 * Shared helpers for renderables that keep data in GL buffer objects: they pack Java arrays into
 * direct native-order NIO buffers, generate, bind, fill and delete buffer names, and unbind
 * textures. uploadFloats allocates a buffer's storage with GL_STATIC_DRAW, and updateFloats then
 * overwrites it from offset 0, so a buffer must be uploaded before it is updated, and the update
 * must hold no more floats than the upload. Priority is fixed at 5 and release does nothing unless
 * a subclass overrides it.
 */
package com.midaza.gl.render;

import android.opengl.GLES20;

import com.midaza.gl.task.Task;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public abstract class GlBufferObject implements GlRenderable {

    public abstract static class WeakRefSource<O> implements Task<WeakReference<O>> {
        protected WeakRefSource() {
        }

        @Override
        public WeakReference<O> getTag() {
            return null;
        }
    }

    @Override
    public int getPriority() {
        return 5;
    }

    /**
     * Direct and native-order so GL can read the memory; 4 bytes per float, and position is reset
     * to 0 so reads start at the first value.
     */
    protected FloatBuffer createFloatBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(data);
        buffer.position(0);
        return buffer;
    }

    protected ShortBuffer createShortBuffer(short[] data) {
        ShortBuffer buffer = ByteBuffer.allocateDirect(data.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer().put(data);
        buffer.position(0);
        return buffer;
    }

    protected void deleteBuffer(int refId) {
        if (refId != 0) {
            GLES20.glDeleteBuffers(1, new int[]{refId}, 0);
        }
    }

    /**
     * Unlike deleteBuffer, zero ids are passed through; glDeleteBuffers ignores the name 0.
     */
    protected void deleteBuffers(int...refIds) {
        if (refIds.length > 0) {
            GLES20.glDeleteBuffers(refIds.length, refIds, 0);
        }
    }

    protected void deleteTexture(int refId) {
        if (refId != 0) {
            GLES20.glDeleteTextures(1, new int[]{refId}, 0);
        }
    }

    protected int generateBuffer() {
        int[] vbo = new int[1];
        GLES20.glGenBuffers(vbo.length, vbo, 0);
        return vbo[0];
    }

    protected void bindBuffer(int index) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, index);
    }

    protected void bindElementBuffer(int index) {
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, index);
    }

    protected void unbindTexture() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    protected void bufferData(int byteSize, Buffer buffer) {
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, byteSize, buffer, GLES20.GL_STATIC_DRAW);
    }

    protected void uploadFloats(int refId, float[] values) {
        bindBuffer(refId);
        {
            FloatBuffer buffer = createFloatBuffer(values);
            this.bufferData(values.length * 4, buffer);
            bindBuffer(0);
            // clear only resets position and limit; the data has already been copied to GL by
            // glBufferData.
            buffer.clear();
        }
    }

    protected void updateFloats(int refId, float[] values) {
        bindBuffer(refId);
        {
            FloatBuffer buffer = createFloatBuffer(values);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, values.length * 4, buffer);
            bindBuffer(0);
            buffer.clear();
        }
    }

    @Override
    public void release() {

    }
}
