/*
 * Draws road-network features as colored lines and round dots through one point program shared by
 * every item. addFeature wraps each feature in a PointItem or LineItem, which converts its
 * coordinates to local space and uploads them into its own GL buffer, then sorts again so lines
 * come before points. The two find methods and the draw order both rely on that split. Colors can
 * be changed later by property match, and release or clearItems frees every item's buffer.
 */
package com.midaza.gl.layer;

import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.model.Feature;
import com.midaza.gl.render.GlBufferObject;
import com.midaza.gl.marker.point.Vertex;
import com.midaza.gl.marker.point.VertexCollection;
import com.midaza.gl.shader.PointProgram;
import com.midaza.gl.util.ColorUtils;
import com.midaza.gl.util.Logger;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Overlay for road-network features: points are drawn as round dots and every other geometry as
 * the lines along its parts, all through one shared point program.
 */
public class RoadNetLayer extends AbstractOverlay {

    /**
     * Kept by sortItems as all line items first, then all point items, each group in the order
     * added.
     */
    private List<LayerItem> items = new ArrayList<>();
    /**
     * With u_IsPoint set, the fragment shader discards every fragment farther than 0.5 from the
     * sprite's center, turning the square point sprite into a disc; lines get flat color.
     */
    private PointProgram program = new PointProgram(
            "uniform mat4 viewMatrix;\nuniform mat4 projectionMatrix;\nuniform mat4 modelMatrix;\n\nuniform float u_PointSize;\nattribute vec4 a_Position;\nattribute vec4 a_Color;\n\nvarying vec4 v_Color;\n\nvoid main()\n{\n    v_Color = a_Color;\n    gl_PointSize = u_PointSize;\n    gl_Position = projectionMatrix*viewMatrix*modelMatrix*a_Position;\n}",
            "precision mediump float;\nuniform bool u_IsPoint;\nvarying vec4 v_Color;\nvoid main()\n{\n    if(u_IsPoint){\n        if (length(gl_PointCoord - vec2(0.5)) > 0.5){\n            discard;\n        }else{\n            gl_FragColor = v_Color;\n        }\n    }else{\n        gl_FragColor = v_Color;\n    }\n}");

    public RoadNetLayer(GLContext context) {
        super(context, "RoadNetLayer");
    }

    // Lines come first and points last, so points are drawn on top.
    private void sortItems() {
        // Items of the same kind compare equal, so the stable sort keeps them in the order they
        // were added.
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareItems((LayerItem) lhs, (LayerItem) rhs);
            }

            public int compareItems(LayerItem o1, LayerItem o2) {
                if ((o1 instanceof PointItem) == (o2 instanceof PointItem)) {
                    return 0;
                } else {
                    if (o1 instanceof PointItem) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
        });
    }

    // Points sit at the end of the list; the search stops at the first non-point item.
    public LayerItem findPointItem(Point point, double allow) {
        LayerItem layerItem;
        for (int i = items.size() - 1; i >= 0; i--) {
            layerItem = items.get(i);
            if (layerItem.feature.getGeometry() instanceof Point) {
                // allow is in the units of the feature geometries, which keep their original
                // coordinates rather than the local ones sent to the GPU.
                if (layerItem.feature.getGeometry().distance(point) <= allow){
                    return layerItem;
                }
            }else {
                // Reaching a line item means no points are left to check, so the search ends with
                // null.
                return null;
            }
        }

        return null;
    }

    /**
     * Null features and features without geometry are ignored; the list is sorted after every add.
     */
    public void addFeature(Feature feature,int color,float pointSize) {
        if (null != feature && null != feature.getGeometry()) {
            LayerItem item;
            if (feature.getGeometry() instanceof Point) {
                // pointSize is used only by points; lines ignore it.
                item = new PointItem(this, feature,color,pointSize);
            } else {
                item = new LineItem(this, feature,color);
            }
            items.add(item);
            sortItems();
        }
    }

    /**
     * Recolors every item whose feature maps key to value, not just the first, and returns true if
     * any matched.
     */
    public boolean updateColorByProperty(String key,Object value,int color){
        boolean hasUpdate = false;
        for (LayerItem item : items) {
            Feature feature = item.getFeature();
            if (feature == null) {
                continue;
            }
            if (feature.getProperties().containsKey(key)) {
                Object object = feature.getProperties().get(key);
                // Identity is checked first so two nulls match; after that a null on either side
                // cannot match, and equals decides the rest.
                if (object == value){
                    item.setColor(color);
                    hasUpdate = true;
                }else if (object == null || value == null) {
                    continue;
                }else if(object.equals(value)) {
                    item.setColor(color);
                    // A match sets hasUpdate even when setColor finds the color already set and
                    // does nothing.
                    hasUpdate = true;
                }
            }
        }
        return hasUpdate;
    }

    // Lines sit at the start of the list; the search stops at the first non-line item.
    public LayerItem findLineItem(Point point, double allow) {
        // Every geometry other than a point counts as a line, as in addFeature.
        for (LayerItem layerItem : items) {
            if (!(layerItem.feature.getGeometry() instanceof Point)) {
                if (layerItem.feature.getGeometry().distance(point) <= allow){
                    return layerItem;
                }
            }else {
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(GLContext context) {
        if (items.size() != 0){
            context.disableDepthTest();
            program.use();
            // Matrices are set once for the whole layer; each item only sets its own draw-mode
            // uniforms.
            program.setMatrices(context.getViewMatrix(),context.getCamera().getViewMatrix(),context.getProjectionMatrix());
            for (LayerItem item : items) {
                item.draw(context);
            }
            // The program is unbound afterwards, leaving none bound for later drawing.
            GLES20.glUseProgram(0);
        }
    }

    @Override
    public void release() {
        super.release();
        Logger.error("RoadNetLayer onRemoved!");
        program.delete();
        clearItems();
    }

    @Override
    public int getPriority() {
        return 7;
    }

    /**
     * Releases every item's buffer and empties the list while the shared program stays usable.
     */
    public void clearItems(){
        for (LayerItem item : items) {
            item.release();
        }
        items.clear();
    }

    private static class LineItem extends LayerItem {

        /**
         * Counts uploaded vertices, the doubled inner ones included, and is what glDrawArrays
         * draws.
         */
        private int vertexCount = 0;

        public LineItem(RoadNetLayer parent, Feature feature, int color) {
            super(parent, feature,color);
            if (null != feature && null != feature.getGeometry()) {
                if (!(feature.getGeometry() instanceof Point)) {
                    try {
                        GLContext context = layer.getContext();
                        Geometry geometry = feature.getGeometry();
                        VertexCollection collection = new VertexCollection();
                        Vertex vertex;
                        // All parts are packed into one buffer and drawn as separate lines: each
                        // inner vertex of a part is stored twice, ending one segment and starting
                        // the next, so no segment joins one part to the next.
                        for (int i = 0;i < geometry.getNumGeometries();i++){
                            Coordinate[] coordinates = geometry.getGeometryN(i).getCoordinates();
                            for (int j = 0; j < coordinates.length; j++) {
                                Coordinate coordinate = coordinates[j];
                                float x = (float) context.toLocalX(coordinate.x);
                                float y = (float) context.toLocalY(coordinate.y);
                                float z = 0;
                                vertex = new Vertex()
                                        .setPosition(x, y, z)
                                        .setBounds(ColorUtils.red(color), ColorUtils.green(color), ColorUtils.blue(color), ColorUtils.alpha(color));
                                // Example: a part with coordinates A, B, C stores A, B, B, C, four
                                // vertices that GL_LINES draws as segments AB and BC; a part with
                                // one coordinate stores one vertex.
                                int copies = (j == 0 || j == coordinates.length - 1) ? 1 : 2;
                                for (int k = 0; k < copies; k++) {
                                    collection.add(vertex);
                                }
                                vertexCount += copies;
                            }
                        }
                        uploadVertices(collection);
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        protected int getDrawMode() {
            // getDrawMode runs inside draw just before glDrawArrays, so it also sets the line
            // width and clears the point flag for this item.
            layer.getContext().setLineWidth(8f);
            layer.program.setPoint(false);
            return GLES20.GL_LINES;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof LineItem)) {
                return false;
            }
            LineItem lineItem = (LineItem) o;
            // Line items are equal when they hold the same vertex count, and hashCode returns that
            // count, so the two agree.
            if (vertexCount != lineItem.vertexCount) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return vertexCount;
        }

        @Override
        protected int getVertexCount() {
            return vertexCount;
        }
    }

    private static class PointItem extends LayerItem {
        private float pointSize = 1;

        public PointItem(RoadNetLayer parent, Feature feature, int color, float size) {
            super(parent, feature,color);
            this.pointSize = size;
            if (null != feature && null != feature.getGeometry()) {
                if (feature.getGeometry() instanceof Point) {
                    GLContext context = layer.getContext();
                    Coordinate coordinate = feature.getGeometry().getCoordinate();
                    VertexCollection collection = new VertexCollection();
                    float x = (float) context.toLocalX(coordinate.x);
                    float y = (float) context.toLocalY(coordinate.y);
                    float z = 0;
                    Vertex vertex = new Vertex()
                            .setPosition(x, y, z)
                            .setBounds(ColorUtils.red(color), ColorUtils.green(color), ColorUtils.blue(color), ColorUtils.alpha(color));
                    collection.add(vertex);
                    uploadVertices(collection);
                }
            }
        }

        @Override
        protected int getVertexCount() {
            return 1;
        }

        @Override
        protected int getDrawMode() {
            // Point size and the disc flag are set per item because items of different sizes share
            // the one program.
            layer.program.setPointSize(pointSize);
            layer.program.setPoint(true);
            return GLES20.GL_POINTS;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof PointItem)) {
                return false;
            }
            PointItem pointItem = (PointItem) o;
            // Float.compare treats 0.0 and -0.0 as different, while hashCode maps both to 0; equal
            // items still get equal hashes.
            if (Float.compare(pointItem.pointSize, pointSize) != 0) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return pointSize != +0.0F ? Float.floatToIntBits(pointSize) : 0;
        }
    }

    public static abstract class LayerItem extends GlBufferObject {

        /**
         * -1 means no buffer was uploaded, and draw then does nothing.
         */
        protected int bufferId = -1;
        protected RoadNetLayer layer;
        protected Feature feature;
        protected int color;

        /**
         * Kept after upload so setColor can rewrite colors and send the same buffer again.
         */
        private VertexCollection vertices;

        public LayerItem(RoadNetLayer layer, Feature feature,int color) {
            super();
            this.layer = layer;
            this.feature = feature;
            this.color = color;
        }

        // Each vertex is 8 floats: position (4) followed by color (4).
        @Override
        public final void draw(GLContext context) {
            if (bufferId != -1) {
                bindBuffer(bufferId);
                GLES20.glEnableVertexAttribArray(layer.program.positionLocation);
                // The stride of 32 bytes is 8 floats of 4 bytes; color starts at byte 16, after
                // the four position floats.
                GLES20.glVertexAttribPointer(layer.program.positionLocation, 4, GLES20.GL_FLOAT, false, 32, 0);
                GLES20.glEnableVertexAttribArray(layer.program.colorLocation);
                GLES20.glVertexAttribPointer(layer.program.colorLocation, 4, GLES20.GL_FLOAT, false, 32, 4 * 4);
                GLES20.glDrawArrays(getDrawMode(), 0, getVertexCount());
                // Unbinding leaves no array buffer bound for the next item or overlay.
                bindBuffer(0);
            }
        }

        protected final void uploadVertices(VertexCollection vertices) {
            this.vertices = vertices;
            if (vertices != null) {
                bufferId = generateBuffer();
                float[] data = vertices.getBoundsArray();
                // Every vertex's position and color are packed into one float array and sent to
                // the new buffer.
                uploadFloats(bufferId, data);
            }
        }

        @Override
        public void release() {
            super.release();
            deleteBuffer(bufferId);
        }

        protected abstract int getDrawMode();

        public void setColor(int color) {
            Logger.error("updateColor !!!");
            // Nothing happens without uploaded vertices or when the color is unchanged; otherwise
            // the stored vertices get the new packed color and the whole array is sent again into
            // the existing buffer.
            if (null != vertices && this.color != color) {
                vertices.applyPackedBounds(color);
                this.color = color;
                updateFloats(bufferId,vertices.getBoundsArray());
            }
        }

        protected abstract int getVertexCount();

        public Feature getFeature() {
            return feature;
        }
    }

}
