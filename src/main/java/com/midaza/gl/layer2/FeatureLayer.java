/*
 * Batches many polygon features into one extruded mesh and lets individual feature colors change
 * after upload. loadAsync submits a FeatureBuilder to the task dispatcher. The builder
 * triangulates each feature's geometry off the GL thread and adds side walls when the extrusion
 * height is positive. It then uploads the mesh on the GL thread and sets loadState to 1.
 * updateFeature, updateFeatures and updateFeaturesByMap act only in that state: they apply
 * updateBounds to the feature's entries in vertexData, resend the whole color array and record the
 * id in dirtyIds. refreshFeature and applyPendingChanges put recorded ids back to the owner's fill
 * color.
 */
package com.midaza.gl.layer2;

import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.geometry.triangulation.GeometryConverter;
import com.midaza.gl.matrix.vector.Vector3;
import com.midaza.gl.model.Feature;
import com.midaza.gl.render.GlBufferObject;
import com.midaza.gl.marker.point.Vertex;
import com.midaza.gl.marker.point.VertexCollection;
import com.midaza.gl.style2.StyleData;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.StringUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FeatureLayer extends BufferLayer {
    /**
     * Used as a set: every put stores null, and the keys are ids whose color was changed away from
     * the fill color.
     */
    private HashMap<String, String> dirtyIds = new HashMap<>();

    /**
     * Polygons in this batch; findFeature scans this list and FeatureBuilder triangulates it.
     */
    private List<Feature> features;
    /**
     * Supplies the fill color and height used for the whole mesh.
     */
    private final StyleData.PolygonStyleData spec;

    FeatureLayer(com.midaza.gl.layer.FeatureLayer owner, StyleData.PolygonStyleData spec, List<Feature> list) {
        super(owner);
        this.features = list;
        this.spec = spec;
    }

    /**
     * Rewrites colorBuffer from offset 0 and sends it with glBufferSubData, so colors must fit the
     * capacity set by uploadMesh, and the call must run on the GL thread.
     */
    private void uploadColors(float[] colors) {
        colorBuffer.position(0);
        // Resetting the position to 0 after put makes glBufferSubData read from the start.
        colorBuffer.put(colors).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colorBufferId);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, colors.length * 4, colorBuffer);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        colorBuffer.clear();

    }



    /**
     * Does nothing before loadState is 1. Each call re-uploads the full color array, and the id is
     * recorded even when updateBounds matched nothing.
     */
    public void updateFeature(String featureId, int color) {
        if (loadState.get() == 1) {
            float r = ColorUtils.red(color);
            float g = ColorUtils.green(color);
            float b = ColorUtils.blue(color);
            float a = ColorUtils.alpha(color);
            this.vertexData.updateBounds(featureId, r, g, b, a);
            uploadColors(vertexData.getCachedBounds());
            dirtyIds.put(featureId, null);
        }
    }

    @Override
    protected void loadAsync(CountDownLatch latch) {
        // The layer goes in a WeakReference, and process returns early once the layer has been
        // collected.
        owner.getContext().getTaskDispatcher().submit(new FeatureBuilder(),
                new WeakReference<FeatureLayer>(this), latch);
    }

    /**
     * Returns true if updateBounds matched at least one id; only then is the color array uploaded,
     * once, after the loop. Before state 1 it returns false and does no work.
     */
    public boolean updateFeatures(int color, String[] featureIds) {
        boolean updated = false;
        if (loadState.get() == 1) {
            float r = ColorUtils.red(color);
            float g = ColorUtils.green(color);
            float b = ColorUtils.blue(color);
            float a = ColorUtils.alpha(color);
            for (String id : featureIds) {
                if (vertexData.updateBounds(id, r, g, b, a)) {
                    updated = true;
                    dirtyIds.put(id, null);
                }
            }
            if (updated) {
                uploadColors(vertexData.getCachedBounds());
            }
        }
        return updated;
    }

    /**
     * Linear scan through findFeature.
     */
    public boolean hasFeature(String featureId) {
        return findFeature(featureId) != null;
    }

    /**
     * Like updateFeatures, but each id carries its own color; there is still a single upload after
     * all entries.
     */
    public boolean updateFeaturesByMap(HashMap<String, Integer> featuresWithColor) {
        boolean updated = false;

        if (loadState.get() == 1) {
            for (Map.Entry<String, Integer> entry : featuresWithColor.entrySet()) {
                String featureId = entry.getKey();
                int color = entry.getValue();
                float r = ColorUtils.red(color);
                float g = ColorUtils.green(color);
                float b = ColorUtils.blue(color);
                float a = ColorUtils.alpha(color);

                if (vertexData.updateBounds(featureId, r, g, b, a)) {
                    dirtyIds.put(featureId, null);
                    updated = true;
                }
            }

            if (updated) {
                uploadColors(vertexData.getCachedBounds());
            }
        }

        return updated;
    }

    /**
     * Returns the first feature whose id matches, or null if none does.
     */
    public Feature findFeature(String featureId) {
        for (Feature feature : features) {
            if (StringUtils.isEqual(feature.getId(), featureId)) {
                return feature;
            }
        }
        return null;
    }

    @Override
    protected boolean isCulled(GLContext context) {
        // Never culled, so draw depends only on opacity and the buffer ids.
        return false;
    }

    public boolean refreshFeature(String featureId) {
        boolean updated = false;

        if (loadState.get() == 1) {
            // Only features whose color was changed are restored; the restore color comes from
            // getFillColor.
            if (dirtyIds.containsKey(featureId)) {
                Feature feature = findFeature(featureId);
                if (feature != null) {
                    try {
                        // updateFeature puts the id back into dirtyIds, so the remove must come
                        // after it; if getFillColor throws, the id stays dirty and false is
                        // returned.
                        updateFeature(featureId, owner.getFillColor(feature));
                        dirtyIds.remove(featureId);
                        updated = true;
                    } catch (Exception e) {
                    }
                }
            }
        }
        return updated;
    }

    @Override
    public double getExtrusionHeight() {
        // Style height in local units; height 30 at scale 10 gives 3.
        return spec.height / owner.getContext().getScale();
    }

    /**
     * Resets every recorded id to the owner's fill color, then clears the set and uploads once. It
     * has no state check, so vertexData must already be set and the call must run on the GL
     * thread. Ids whose lookup or color fails are dropped anyway.
     */
    public void applyPendingChanges() {
        if (dirtyIds.size() == 0) {
            return;
        }
        for (String featureId : dirtyIds.keySet()) {
            Feature feature = findFeature(featureId);
            if (feature != null) {
                try {
                    int color = owner.getFillColor(feature);
                    float r = ColorUtils.red(color);
                    float g = ColorUtils.green(color);
                    float b = ColorUtils.blue(color);
                    float a = ColorUtils.alpha(color);

                    vertexData.updateBounds(featureId, r, g, b, a);
                } catch (Exception e) {
                }
            }
        }

        dirtyIds.clear();
        uploadColors(vertexData.getCachedBounds());
    }

    private static class FeatureBuilder extends GlBufferObject.WeakRefSource<FeatureLayer> {
        /**
         * Fills geoms with each feature's triangles and, when buildlines is set, fills paths with
         * its coordinates; it returns {triangle count, wall index count}. Features with null
         * geometry, or whose conversion throws, are skipped. A ring of 5 coordinates has 4
         * segments, giving 4 × 2 × 3 = 24 indices.
         */
        private int[] collectGeometry(FeatureLayer layer,
                                      HashMap<String, List<DelaunayTriangle>> geoms,
                                      HashMap<String, Coordinate[]> paths,
                                      boolean buildlines) {
            Geometry geom;
            int geomCount = 0;
            int indexCount = 0;

            for (Feature feature : layer.features) {
                String featureId = feature.getId();
                geom = feature.getGeometry();
                if (geom != null) {
                    try {
                        List<DelaunayTriangle> shapes = GeometryConverter.convert(geom);
                        geoms.put(featureId, shapes);
                        geomCount += shapes.size();
                        if (buildlines) {
                            Coordinate[] path = geom.getCoordinates();
                            // two triangles per wall segment
                            indexCount += ((path.length - 1) * 2) * 3;
                            paths.put(featureId, path);
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
            return new int[]{geomCount, indexCount};
        }

        @Override
        public void process(WeakReference<FeatureLayer> ref) {
            if (ref == null || ref.get() == null) {
                return;
            }
            final FeatureLayer layer = ref.get();
            final GLContext ctx = layer.owner.getContext();

            // Walls are built only for a positive height; otherwise only the flat top triangles go
            // into the mesh.
            final float fillHeight = (float) layer.getExtrusionHeight();
            boolean buildLines = fillHeight > 0;

            final HashMap<String, List<DelaunayTriangle>> geoms = new HashMap<>();
            HashMap<String, Coordinate[]> paths = new HashMap<>();
            int[] count = collectGeometry(layer, geoms, paths, buildLines);
            int geomCount = count[0];
            int indexCount = count[1];

            final VertexCollection vertexData = new VertexCollection();
            // Sizes the index array: 3 per triangle plus the wall indices, so 10 triangles and 24
            // wall indices give 54.
            int numVertices = geomCount * 3 + indexCount;
            final short[] indices = new short[numVertices];

            float r = ColorUtils.red(layer.spec.fillColor);
            float g = ColorUtils.green(layer.spec.fillColor);
            float b = ColorUtils.blue(layer.spec.fillColor);
            float a = ColorUtils.alpha(layer.spec.fillColor);
            int idx = 0;
            // HashMap iteration order is unspecified, so features do not appear in the mesh in
            // list order.
            for (Map.Entry<String, List<DelaunayTriangle>> entry : geoms.entrySet()) {
                String featureId = entry.getKey();
                for (DelaunayTriangle shape : entry.getValue()) {
                    for (TriangulationPoint c : shape.points) {
                        Vertex vertex = new Vertex();
                        vertex.label = featureId;
                        // Top-face points are made local with toLocalX and toLocalY, lifted to
                        // fillHeight, given the style fill color and labelled with featureId.
                        vertex.
                                setSize(0, 0, 1.0f).
                                setBounds(r, g, b, a).
                                setPosition((float) ctx.toLocalX(c.getX()),
                                        (float) ctx.toLocalY(c.getY()),
                                        fillHeight);
                        indices[idx++] = (short) vertexData.indexOf(vertex);
                    }
                }

                if (buildLines) {
                    float r1 = 1 * r;
                    float g1 = 1 * g;
                    float b1 = 1 * b;
                    Coordinate[] path = paths.get(featureId);
                    if (path != null) {
                        for (int i = 0; i < path.length - 1; i++) {
                            // Wall corners use fromJtsCoordinate, unlike the top-face points.
                            Coordinate a0 = ctx.fromJtsCoordinate(path[i]).toJTSCoordinate();
                            Coordinate a1 = ctx.fromJtsCoordinate(path[i + 1]).toJTSCoordinate();

                            // The segment direction (dx, dy) turned to (-dy, dx) in the ground
                            // plane and normalized; a segment from (0,0) to (2,0) gives (0,1,0).
                            Vector3 normal = new Vector3(
                                    (float) -(a1.y - a0.y),
                                    (float) (a1.x - a0.x),
                                    0.0f);
                            normal.normalizeInPlace();
                            float nx = normal.getX();
                            float ny = normal.getY();

                            // v00 and v10 sit at ground level 0, v01 and v11 at fillHeight; the
                            // first digit picks the segment end and the second picks bottom or
                            // top.
                            Vertex v00 = new Vertex(featureId, (float) a0.x, (float) a0.y, 0,
                                    r1, g1, b1, a, nx, ny, 0);
                            Vertex v01 = new Vertex(featureId, (float) a0.x, (float) a0.y, fillHeight,
                                    r1, g1, b1, a, nx, ny, 0);
                            Vertex v10 = new Vertex(featureId, (float) a1.x, (float) a1.y, 0,
                                    r1, g1, b1, a, nx, ny, 0);
                            Vertex v11 = new Vertex(featureId, (float) a1.x, (float) a1.y, fillHeight,
                                    r1, g1, b1, a, nx, ny, 0);

                            short v00i = (short) vertexData.indexOf(v00);
                            short v01i = (short) vertexData.indexOf(v01);
                            short v10i = (short) vertexData.indexOf(v10);
                            short v11i = (short) vertexData.indexOf(v11);
                            // The triangles (v00, v01, v11) and (v00, v11, v10) cover the wall
                            // quad.
                            indices[idx++] = v00i;
                            indices[idx++] = v01i;
                            indices[idx++] = v11i;
                            indices[idx++] = v00i;
                            indices[idx++] = v11i;
                            indices[idx++] = v10i;

                        }
                    }
                }
            }

            // GL calls need the GL thread, so the upload, the move to state 1 and the refresh are
            // posted there. Setting the state after the upload means update methods never see
            // state 1 without vertexData.
            layer.owner.getContext().runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    layer.uploadMesh(indices, indices.length, vertexData);
                    layer.loadState.compareAndSet(0, 1);
                    layer.owner.getContext().refresh();
                }
            });
        }
    }
}
