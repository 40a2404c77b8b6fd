/*
 * Draws feature outlines as GL line segments held in one vertex and index buffer pair. Through
 * DeferredLayer.draw, the first frame calls initBuffers, which submits a LineBuilder to the task
 * dispatcher. The builder turns each coordinate path into vertices at the style's color and
 * height, plus index pairs. It then uploads them on the GL thread and sets loadState to 1.
 * drawLoaded binds the buffers and draws GL_LINES at the style's line width; release deletes both
 * buffers.
 */
package com.midaza.gl.layer2;

import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.model.Feature;
import com.midaza.gl.layer.AreaLayer;
import com.midaza.gl.marker.point.Vertex;
import com.midaza.gl.marker.point.VertexCollection;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.GeometryUtils;
import com.vividsolutions.jts.geom.Coordinate;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class LineLayer extends DeferredLayer {
    private List<Feature> features;
    private int indexCount;
    private int vertexBufferId;
    private int indexBufferId;

    public LineLayer(AreaLayer owner, AreaLayer.StyleKey renderStyle, List<Feature> features) {
        super(owner, renderStyle);
        this.features = features;
    }

    /**
     * Must run on the GL thread; it uploads the array from getBoundsArray as interleaved vertex
     * data and the indices as shorts, so 12 indices take 24 bytes.
     */
    private void uploadGeometry(short[] indices, VertexCollection vertexData) {
        float[] boundsArray = vertexData.getBoundsArray();
        indexCount = indices.length;

        vertexBufferId = generateBuffer();
        bindBuffer(vertexBufferId);
        FloatBuffer vertexBuffer = createFloatBuffer(boundsArray) ;
        // Each vertex is 8 floats (32 bytes); drawLoaded reads position at byte 0 and color at
        // byte 16.
        bufferData(boundsArray.length * 4, vertexBuffer);
        bindBuffer(0);
        vertexBuffer.clear();

        indexBufferId = generateBuffer();
        bindBuffer(indexBufferId);
        ShortBuffer indexBuffer = createShortBuffer(indices);
        bufferData(indices.length * 2, indexBuffer);
        bindBuffer(0);
        indexBuffer.clear();

    }

    @Override
    protected void drawLoaded(GLContext ctx) {
        // Both ids stay 0 until uploadGeometry has run.
        if (vertexBufferId == 0 || indexBufferId == 0) {
            return;
        }
        ctx.setLineWidth(renderStyle.lineWidth);
        bindBuffer(vertexBufferId);

        GLES20.glEnableVertexAttribArray(shaderProgram.positionLocation);
        GLES20.glVertexAttribPointer(shaderProgram.positionLocation, 4, GLES20.GL_FLOAT, false, 8 * 4, 0);
        GLES20.glEnableVertexAttribArray(shaderProgram.colorLocation);
        GLES20.glVertexAttribPointer(shaderProgram.colorLocation, 4, GLES20.GL_FLOAT, false, 8 * 4, 4 * 4);

        // Unbinding ARRAY_BUFFER leaves the pointers just set reading from the vertex buffer.
        bindBuffer(0);
        bindElementBuffer(indexBufferId);
        // Each consecutive pair of indices forms one segment.
        GLES20.glDrawElements(GLES20.GL_LINES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        bindElementBuffer(0);
    }

    @Override
    public void release() {
        super.release();
        deleteBuffers(new int[]{vertexBufferId, indexBufferId});
    }

    @Override
    protected void initBuffers() {
        // The WeakReference lets process return early once the layer has been collected.
        owner.getContext().getTaskDispatcher()
                .submit(new LineBuilder(), new WeakReference<LineLayer>(this));

    }

    private static class LineBuilder extends WeakRefSource<LineLayer> {
        @Override
        public void process(WeakReference<LineLayer> ref) {
            if (ref == null || ref.get() == null) {
                return;
            }
            final LineLayer layer = ref.get();
            final float r = ColorUtils.red(layer.renderStyle.color);
            final float g = ColorUtils.green(layer.renderStyle.color);
            final float b = ColorUtils.blue(layer.renderStyle.color);
            final float a = ColorUtils.alpha(layer.renderStyle.color);

            VertexCollection vertexData = new VertexCollection();

            List<Coordinate[]> paths = new ArrayList<>();
            int indexCount = 0;


            for (Feature feature : layer.features) {
                ArrayList<Coordinate[]> geoms = new ArrayList<>();
                // The summed result is doubled below to size the index array, which the loop fills
                // with 2(n−1) entries for each path of n ≥ 2 coordinates.
                indexCount += GeometryUtils.collectCoordinates(feature.getGeometry(), geoms, false);
                paths.addAll(geoms);
            }

            indexCount *= 2;
            final short[] indices = new short[indexCount];
            int idx = 0;
            GLContext ctx = layer.owner.getContext();
            for (Coordinate[] coords : paths) {
                // A path A, B, C writes A B B C, giving segments AB and BC; separate paths are
                // never joined.
                for (int i = 0; i < coords.length; ++i) {
                    Coordinate node = coords[i];
                    // Local position is (coordinate − origin) / scale, so x 1050 with origin 1000
                    // and scale 10 gives 5; every vertex takes heightInUnits as z.
                    Vertex vertex = new Vertex()
                            .setBounds(r, g, b, a)
                            .setPosition((float) (node.x - ctx.getOriginX()) / ctx.getScale(),
                                    (float) (node.y - ctx.getOriginY()) / ctx.getScale(),
                                    layer.heightInUnits);
                    short index = (short) vertexData.indexOf(vertex);

                    // inner points end one segment and start the next, so they are written twice
                    if (i != 0 && i != coords.length - 1) {
                        indices[idx++] = index;
                        indices[idx++] = index;
                    } else {
                        indices[idx++] = index;
                    }
                }
            }

            // The upload, the move to state 1 and the refresh run on the GL thread, in that order.
            ctx.runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    layer.uploadGeometry(indices, vertexData);
                    layer.loadState.compareAndSet(0, 1);
                    layer.owner.getContext().refresh();
                }
            });
        }
    }
}
