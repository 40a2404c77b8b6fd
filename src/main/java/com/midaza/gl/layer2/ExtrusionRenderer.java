/*
 * Builds and draws one feature's polygon as a flat roof raised to the style's height, with
 * vertical wall quads along each ring segment when the feature category allows walls. The
 * constructor fixes the height and fill color. loadAsync hands a weak reference to a background
 * task that triangulates the geometry, fills a VertexCollection and an index array, and computes
 * the centroid used for culling. The task then posts the buffer upload to the GL thread and marks
 * the load state. setColor later rewrites the color buffer in place and raises a flag that
 * updateIfDirty consumes.
 */
package com.midaza.gl.layer2;

import android.support.annotation.ColorInt;

import com.midaza.gl.GLContext;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.marker.point.Vertex;
import com.midaza.gl.marker.point.VertexCollection;
import com.midaza.gl.matrix.vector.Vector3;
import com.midaza.gl.model.Feature;
import com.midaza.gl.render.GlBufferObject.WeakRefSource;
import com.midaza.gl.style2.StyleData;
import com.midaza.gl.geometry.triangulation.GeometryConverter;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.GeometryUtils;
import com.midaza.gl.util.Logger;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.opengl.GLES20.*;

public class ExtrusionRenderer extends BufferLayer {
    private int vertexCount = 0;
    /**
     * Roof height in local units: the style height divided by the context scale, so a height of 30
     * at scale 2 puts the roof at z 15.
     */
    private float extrusionHeight = 0.0f;
    /**
     * Raised by setColor and consumed by updateIfDirty's compare-and-set, so each raise is acted
     * on once.
     */
    private AtomicBoolean dirty = new AtomicBoolean(false);
    /**
     * Centre of the culling test in local units; stays zero until the build task calls
     * updateCentroid.
     */
    private float centroidX, centroidY, centroidZ;
    /**
     * Largest envelope side of the geometry in local units, passed to the frustum test as the size
     * around the centroid.
     */
    private double extent;
    private final StyleData.PolygonStyleData style;
    private Feature feature;
    private float red, green, blue, alpha;


    ExtrusionRenderer(FeatureLayer owner, StyleData.PolygonStyleData itemStyle, Feature feature) {
        super(owner);
        this.feature = feature;
        this.style = itemStyle;

        this.extrusionHeight = style.height / owner.getContext().getScale();
        loadColor();
    }

    /**
     * Writes colors into the color buffer object from offset 0; length times 4 is the byte count
     * of the floats. These are GL calls, so this needs the GL thread and an existing buffer.
     * Afterwards the buffer is unbound and the client-side buffer is cleared for reuse.
     */
    private void uploadColors(float[] colors) {
        this.colorBuffer.position(0);
        this.colorBuffer.put(colors).position(0);

        glBindBuffer(GL_ARRAY_BUFFER, colorBufferId);
        glBufferSubData(GL_ARRAY_BUFFER, 0, colors.length * 4, this.colorBuffer);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        this.colorBuffer.clear();
    }

    /**
     * Moves the geometry centroid into local units by subtracting the context origin and dividing
     * by scale: centroid (110, 60) with origin (100, 50) and scale 2 gives (5, 5), with z at roof
     * height.
     */
    private void updateCentroid(GLContext context) {
        Point centroid = feature.getGeometry().getCentroid();
        centroidX = (float) (centroid.getX() - context.getOriginX()) / context.getScale();
        centroidY = (float) (centroid.getY() - context.getOriginY()) / context.getScale();
        centroidZ = (float) getExtrusionHeight();
        extent = feature.getGeometry().getEnvelopeInternal().maxExtent() / context.getScale();
    }

    /**
     * Splits the packed fill color into the per-channel floats ColorUtils returns; the build task
     * writes them into every roof and wall vertex.
     */
    private void loadColor() {
        red = ColorUtils.red(style.fillColor);
        green = ColorUtils.green(style.fillColor);
        blue = ColorUtils.blue(style.fillColor);
        alpha = ColorUtils.alpha(style.fillColor);
    }

    @Override
    protected void loadAsync(CountDownLatch latch) {
        // The task receives only a weak reference, so a renderer dropped before the task runs is
        // skipped; the latch is passed along with it.
        owner.getContext().getTaskDispatcher().submit(new ExtrusionBuildTask(), new WeakReference<>(this), latch);
    }

    @Override
    protected boolean isCulled(GLContext context) {

        // Culls only when the squared camera distance is below 20 and the centroid with its extent
        // lies outside the frustum, so at larger distances this returns false. The aspect ratio
        // casts both sides to float to avoid integer division.
        return context.getCameraDistanceSquared() < 20 &&
                !context.getCamera().isInFrustum(new Vector3(centroidX, centroidY, centroidZ),
                        extent,
                        context.getFarPlane(), context.getNearPlane(), context.getFieldOfView(),
                        (float) context.getWidth() / (float) context.getHeight());
    }

    @Override
    public double getExtrusionHeight() {
        return extrusionHeight;
    }

    /**
     * Builds four floats per vertex, so 10 vertices give 40 floats or 160 bytes. The upload
     * happens immediately, so this must run on the GL thread after the mesh is built.
     */
    public void setColor(@ColorInt int color) {
        float red = ColorUtils.red(color);
        float green = ColorUtils.green(color);
        float blue = ColorUtils.blue(color);
        float alpha = ColorUtils.alpha(color);
        int index = 0;
        float[] colors = new float[vertexData.size() * 4];
        for (int i = 0; i < vertexData.size(); i++) {
            colors[index++] = red;   // R
            colors[index++] = green;  // G
            colors[index++] = blue; // B

            colors[index++] = alpha; // A
        }

        uploadColors(colors);
        dirty.compareAndSet(false, true);
    }

    public Feature getFeature() {
        return feature;
    }

    /**
     * Returns true at most once per raised flag: the compare-and-set clears it, then the array
     * from vertexData.getCachedBounds() is written into the color buffer.
     */
    public boolean updateIfDirty() {
        if (dirty.compareAndSet(true, false)) {
            uploadColors(this.vertexData.getCachedBounds());
            return true;
        }

        return false;
    }

    /**
     * Static, so the task holds no implicit reference to a renderer, only the weak one it is
     * given.
     */
    private static class ExtrusionBuildTask extends WeakRefSource<ExtrusionRenderer> {
        @Override
        public void process(WeakReference<ExtrusionRenderer> param) {
            // The renderer may have been collected between submit and run; in that case nothing is
            // built.
            if (param == null || param.get() == null) {
                return;
            }

            final ExtrusionRenderer mesh = param.get();
            final GLContext context = mesh.owner.getContext();
            final Feature feature = mesh.feature;
            Geometry geometry = feature.getGeometry();

            try {
                List<DelaunayTriangle> convert = GeometryConverter.convert(geometry);
                int shapeVertexCount = convert.size();
                int wallVertexCount = 0;
                // these categories get no side walls
                boolean extrude = (feature.getCategory() != 22001000) && (feature.getCategory() != 22004000) &&
                        (feature.getCategory() != 22086000) && (feature.getCategory() != 22082000);

                if (extrude && mesh.extrusionHeight > 0.0f) {
                    int count = GeometryUtils.countSegments(geometry);
                    // Each segment becomes a quad of two triangles, six indices, so four segments
                    // reserve 24 indices.
                    wallVertexCount = 3 * 2 * count;
                }

                // Each Delaunay triangle contributes three roof indices; together with the wall
                // indices this sizes the index array, e.g. 2 triangles plus 24 wall indices gives
                // 30.
                mesh.vertexCount = shapeVertexCount * 3;
                mesh.indexCount = mesh.vertexCount + wallVertexCount;

                final VertexCollection vertexCollection = new VertexCollection();
                int indexCount = 0;
                final short[] indices = new short[mesh.indexCount];

                for (DelaunayTriangle shape : convert) {
                    for (TriangulationPoint vertex : shape.points) {
                        Vertex top = new Vertex()
                                .setSize(0, 0, 1.0f)
                                .setBounds(mesh.red, mesh.green, mesh.blue, mesh.alpha)
                                .setPosition((float) context.toLocalX(vertex.getX()), (float) context.toLocalY(vertex.getY()), mesh.extrusionHeight);
                        // Roof positions come from context.toLocalX/toLocalY at roof height, and
                        // the index the collection returns for each point is recorded in triangle
                        // order.
                        indices[indexCount++] = (short) vertexCollection.indexOf(top);
                    }
                }

                if (extrude && wallVertexCount > 0) {
                    // A rate of 1 keeps the wall color equal to the roof color.
                    float colorRate = 1.0f;
                    float wallRed = colorRate * mesh.red;
                    float wallGreen = colorRate * mesh.green;
                    float wallBlue = colorRate * mesh.blue;

                    List<Coordinate[]> allCoordinates = new ArrayList<>();
                    GeometryUtils.collectAllCoordinates(geometry, allCoordinates);
                    System.out.println(1);
                    for (Coordinate[] coordinates : allCoordinates) {
                        // Stopping one short pairs each coordinate with the next, so a closed ring
                        // of 5 coordinates yields 4 segments.
                        for (int i = 0; i < coordinates.length - 1; i++) {
                            Coordinate start = context.fromJtsCoordinate(coordinates[i]).toJTSCoordinate();
                            Coordinate end = context.fromJtsCoordinate(coordinates[i + 1]).toJTSCoordinate();

                            // The normal is the edge direction turned a quarter turn in the XY
                            // plane: an edge from (0,0) to (2,0) gives (0,2,0), normalized to
                            // (0,1,0).
                            Vector3 vector = new Vector3((float) -(end.y - start.y), (float) (end.x - start.x), 0.0f);
                            vector.normalizeInPlace();

                            float nx = vector.getX();
                            float ny = vector.getY();

                            // v1 and v3 sit on the ground at the segment ends, and v2 and v4 sit
                            // at roof height above them.
                            Vertex v1 = new Vertex((float) start.x, (float) start.y, 0, wallRed, wallGreen, wallBlue, mesh.alpha, nx, ny, 0);
                            Vertex v2 = new Vertex((float) start.x, (float) start.y, mesh.extrusionHeight, wallRed, wallGreen, wallBlue, mesh.alpha, nx, ny, 0);
                            Vertex v3 = new Vertex((float) end.x, (float) end.y, 0, wallRed, wallGreen, wallBlue, mesh.alpha, nx, ny, 0);
                            Vertex v4 = new Vertex((float) end.x, (float) end.y, mesh.extrusionHeight, wallRed, wallGreen, wallBlue, mesh.alpha, nx, ny, 0);

                            short I1 = (short) vertexCollection.indexOf(v1);
                            short I2 = (short) vertexCollection.indexOf(v2);
                            short I3 = (short) vertexCollection.indexOf(v3);
                            short I4 = (short) vertexCollection.indexOf(v4);
                            // Triangles (I1, I2, I4) and (I1, I4, I3) split the quad along the
                            // diagonal from bottom start to top end, both with the same winding.
                            indices[indexCount++] = I1;
                            indices[indexCount++] = I2;
                            indices[indexCount++] = I4;
                            indices[indexCount++] = I1;
                            indices[indexCount++] = I4;
                            indices[indexCount++] = I3;
                        }
                    }
                }

                // The centroid is set before the upload is posted, so isCulled sees real values
                // once the mesh is marked loaded.
                mesh.updateCentroid(mesh.owner.getContext());
                // Buffer creation needs the GL thread, so the finished arrays are handed over
                // there. The load state moves from 0 to 1 only once, and refresh requests a new
                // frame.
                mesh.owner.getContext().runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        mesh.uploadMesh(indices, mesh.indexCount, vertexCollection);
                        mesh.loadState.compareAndSet(0, 1);
                        mesh.owner.getContext().refresh();
                    }

                });

            } catch (Exception e) {
                // Any failure while triangulating or building leaves the mesh unloaded and logs
                // only the feature id.
                Logger.error("triangulate error:" + feature.getId());
            }
        }
    }
}
