/*
 * Draws a feature's coordinates as one colored line loop at the layer's height. initBuffers sends
 * a weak reference to a background task that converts the coordinates into interleaved position
 * and color floats. The task then posts the upload to the GL thread, which creates the vertex
 * buffer, marks the load state and requests a frame. drawLoaded draws only once that buffer
 * exists.
 */
package com.midaza.gl.layer2;

import com.midaza.gl.GLContext;
import com.midaza.gl.layer.AreaLayer;
import com.midaza.gl.model.Feature;
import com.midaza.gl.render.GlBufferObject.WeakRefSource;
import com.midaza.gl.util.ColorUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

public class LineRenderer extends DeferredLayer {

    public LineRenderer(AreaLayer owner, AreaLayer.StyleKey itemStyle, Feature feature) {
        super(owner, itemStyle);
        this.feature = feature;
        this.red = ColorUtils.red(itemStyle.color);
        this.green = ColorUtils.green(itemStyle.color);
        this.blue = ColorUtils.blue(itemStyle.color);
        this.alpha = ColorUtils.alpha(itemStyle.color);
    }

    private Feature feature;
    /**
     * Number of loop vertices, one fewer than the geometry's coordinates.
     */
    private int vertexCount = 0;
    private int vertexBufferId;
    private float red, green, blue, alpha;

    /**
     * Creates a new buffer on each call, sized at the float count times 4 bytes; as GL calls,
     * these need the GL thread.
     */
    private void uploadVertices(float[] vertices) {
        FloatBuffer vertexBuffer = createFloatBuffer(vertices);
        this.vertexBufferId = generateBuffer();
        bindBuffer(vertexBufferId);
        bufferData(vertices.length * 4, vertexBuffer);
        bindBuffer(0);
        vertexBuffer.clear();
    }

    @Override
    protected void drawLoaded(GLContext context) {
        // Zero until the upload has run, so earlier frames draw nothing.
        if (vertexBufferId != 0) {
            context.setLineWidth(renderStyle.lineWidth);

            // 绑定数组
            bindBuffer(vertexBufferId);
            // 配置坐标数据
            glEnableVertexAttribArray(shaderProgram.positionLocation);
            // Eight floats per vertex with a 32-byte stride: x, y, height and w = 1 in the first
            // 16 bytes, RGBA in the next 16. Attribute pointers keep the buffer that was bound
            // when they were set, so unbinding before the draw is fine.
            glVertexAttribPointer(shaderProgram.positionLocation, 4, GL_FLOAT, false, 8 * 4, 0);
            // 配置颜色数据
            glEnableVertexAttribArray(shaderProgram.colorLocation);
            glVertexAttribPointer(shaderProgram.colorLocation, 4, GL_FLOAT, false, 8 * 4, 4 * 4);
            bindBuffer(0);
            //绘制线条
            glDrawArrays(GL_LINE_LOOP, 0, vertexCount);
        }
    }

    @Override
    public void release() {
        super.release();
        // The vertex buffer is deleted after the base class has released its own resources.
        deleteBuffer(vertexBufferId);
    }

    @Override
    protected void initBuffers() {
        owner.getContext().getTaskDispatcher().submit(new LineBuildTask(), new WeakReference(this));
    }


    private static class LineBuildTask extends WeakRefSource<LineRenderer> {

        @Override
        public void process(WeakReference<LineRenderer> param) {

            if (param != null && param.get() != null) {
                final LineRenderer renderer = param.get();
                Geometry geometry = renderer.feature.getGeometry();

                Coordinate[] coordinates = geometry.getCoordinates();
                // Drops the final coordinate, which for a closed JTS ring repeats the first;
                // GL_LINE_LOOP joins the last vertex back to the first. A square of 5 coordinates
                // gives 4 vertices, 32 floats and 128 bytes.
                renderer.vertexCount = coordinates.length - 1;

                final float[] vertices = new float[renderer.vertexCount * 4 * 2];

                int index = 0;

                GLContext context = renderer.owner.getContext();

                for (int i = 0; i < coordinates.length - 1; i++) {
                    Coordinate coordinate = coordinates[i];
                    // Local units: subtract the context origin, then divide by scale.
                    vertices[index++] = (float) ((coordinate.x - context.getOriginX()) / context.getScale());
                    vertices[index++] = (float) ((coordinate.y - context.getOriginY()) / context.getScale());
                    vertices[index++] = renderer.heightInUnits;
                    vertices[index++] = 1.0f;
                    vertices[index++] = renderer.red;
                    vertices[index++] = renderer.green;
                    vertices[index++] = renderer.blue;
                    vertices[index++] = renderer.alpha;
                }

                // Buffer creation has to happen on the GL thread; the load state moves from 0 to 1
                // only once.
                context.runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        renderer.uploadVertices(vertices);
                        renderer.loadState.compareAndSet(0, 1);
                        renderer.owner.getContext().refresh();
                    }
                });

            }
        }
    }
}
