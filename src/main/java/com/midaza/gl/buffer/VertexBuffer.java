/*
 * Copies float vertex data into direct, native-order buffers that OpenGL ES can read, and binds a
 * slice of the main buffer to a shader attribute.
 */
package com.midaza.gl.buffer;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Description:
 * 顶点缓冲区
 */
public class VertexBuffer {
    private final FloatBuffer buffer;

    private final int componentCount;

    private FloatBuffer secondaryBuffer = null;

    public VertexBuffer(float[] data, int componentCount, float[] secondaryData) {
        // Four bytes per float; put leaves the position at the end, and setAttributePointer moves
        // it before handing the buffer to GL.
        buffer = ByteBuffer.allocateDirect(data.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(data);
        if (secondaryData != null) {
            secondaryBuffer = ByteBuffer.allocateDirect(secondaryData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(secondaryData);
        }
        this.componentCount = componentCount;
    }

    public int getComponentCount() {
        return componentCount;
    }

    /**
     * Offset counts floats because it sets the FloatBuffer position, while stride is in bytes; for
     * interleaved x,y,u,v data the u,v attribute uses offset 2 and stride 16.
     */
    public void setAttributePointer(int offset, int attributeLocation, int componentCount, int stride) {
        ((Buffer) buffer).position(offset);
        GLES20.glVertexAttribPointer(attributeLocation, componentCount, GLES20.GL_FLOAT, false, stride, buffer);
        GLES20.glEnableVertexAttribArray(attributeLocation);
        ((Buffer) buffer).position(0);
    }
}
