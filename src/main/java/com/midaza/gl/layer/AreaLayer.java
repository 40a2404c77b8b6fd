/*
 * Builds outline renderables for the polygon features of one or more merged collections and draws
 * them with one shared color shader. Only features whose polygon style, looked up by this layer's
 * name, is visible with the outline enabled get a renderable. When the name is "areaLine", those
 * features are grouped by a StyleKey of height, outline width and outline color, and each group
 * becomes one LineLayer. Otherwise each feature gets its own LineRenderer. Each frame the program
 * is bound once and handed to every renderable before it draws.
 */
package com.midaza.gl.layer;

import com.midaza.gl.GLContext;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.shader.MatrixProgram;
import com.midaza.gl.layer2.DeferredLayer;
import com.midaza.gl.layer2.LineLayer;
import com.midaza.gl.layer2.LineRenderer;
import com.midaza.gl.style2.StyleData;
import com.midaza.gl.util.StringUtils;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaLayer extends AbstractOverlay {
    /**
     * Filled once by buildRenderables in the constructor. It holds LineLayer batches in "areaLine"
     * mode and one LineRenderer per feature otherwise.
     */
    private List<DeferredLayer> renderables = new ArrayList<>();
    private MatrixProgram program;
    private Matrix4 transform = null;

    public AreaLayer(GLContext context, String name, float layerDepth, FeatureCollection... collections) {
        super(context, name, layerDepth);
        buildRenderables(FeatureCollection.fromMultiFeatureCollection(collections));
        // Renderables are built before the program exists, so they receive it only through
        // setShaderProgram in onDraw.
        initProgram();
    }

    public AreaLayer(GLContext context, String name, FeatureCollection... collections) {
        this(context, name, 0, collections);
    }

    private void buildRenderables(FeatureCollection collection) {
        if (isAreaLineMode()) {
            // Example: two features with height 10, outline width 2 and the same outline color
            // give equal keys and land in one list, so they become a single LineLayer.
            HashMap<StyleKey, List<Feature>> matched = new HashMap<>();
            for (Feature feature : collection.getFeatures()) {
                StyleData.PolygonStyleData style = getContext().getStyleManager().getPolygonStyle(name, feature);
                if (style != null && style.visible && style.enableOutLine) {
                    Geometry geometry = feature.getGeometry();
                    if (geometry == null) {
                        continue;
                    }
                    // Point and missing geometries are skipped only in this grouped path. The
                    // per-feature branch below creates a LineRenderer without checking the
                    // geometry.
                    if (geometry instanceof Point) {
                        continue;
                    }
                    StyleKey key = new StyleKey(style);
                    if (matched.containsKey(key)) {
                        matched.get(key).add(feature);
                    } else {
                        List<Feature> features = new ArrayList<>();
                        features.add(feature);
                        matched.put(key, features);
                    }
                }
            }
            // HashMap iteration order is unspecified, so the order of the LineLayers, and with it
            // their draw order, does not follow feature order.
            for (Map.Entry<StyleKey, List<Feature>> entry : matched.entrySet()) {
                StyleKey key = entry.getKey();
                List<Feature> features = entry.getValue();
                renderables.add(new LineLayer(this, key, features));
            }
        } else {
            for (Feature feature : collection.getFeatures()) {
                StyleData.PolygonStyleData style = getContext().getStyleManager().getPolygonStyle(name, feature);
                if (style != null && style.visible && style.enableOutLine) {
                    renderables.add(new LineRenderer(this, new StyleKey(style), feature));
                }
            }
        }
    }

    private boolean isAreaLineMode() {
        return StringUtils.isEqual(name, "areaLine");
    }

    private void initProgram() {
        program = new MatrixProgram("uniform mat4 viewMatrix;\n" +
                "uniform mat4 projectionMatrix;\n" +
                "uniform mat4 modelMatrix;\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec4 a_Color;\n" +
                "varying vec4 v_Color;\n" +
                "void main()\n" +
                "{\n" +
                "    v_Color = a_Color;\n" +
                "    gl_Position = projectionMatrix*viewMatrix*modelMatrix*a_Position;\n" +
                "}", "precision mediump float; \n" +
                "varying vec4 v_Color;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_FragColor = v_Color;\n" +
                "}");

        // With a depth of 0 the context's projection matrix is used as the transform. Any other
        // depth gives a plain translation along z by layerDepth.
        transform = (layerDepth == 0) ? getContext().getProjectionMatrix() : new Matrix4().translate(0, 0, layerDepth);
    }

    @Override
    protected void onDraw(GLContext context) {
        context.enableDepthTest();
        program.use();
        program.setMatrices(context.getViewMatrix(), context.getCamera().getViewMatrix(), transform);
        // The program is reassigned every frame, after use and setMatrices, so each renderable
        // draws with the matrices just set.
        for (DeferredLayer renderable : renderables) {
            renderable.setShaderProgram(program);
            renderable.draw(context);
        }
    }

    @Override
    public void release() {
        super.release();
        program.delete();
        for (DeferredLayer renderable : renderables) {
            renderable.release();
        }
    }

    @Override
    public int getPriority() {
        // Fixed priority value. FeatureLayer returns 1 or 2 for its named layers, and ModelLayer
        // returns 6.
        return 4;
    }

    /**
     * Value key built from the three style fields that decide how an outline batch is drawn. Two
     * styles with the same height, outline width and outline color map to the same LineLayer.
     */
    public static class StyleKey {
        public final float height;
        public final float lineWidth;
        public final int color;

        public StyleKey(StyleData.PolygonStyleData style) {
            this.height = style.height;
            this.lineWidth = style.outLineWidth;
            this.color = style.outLineColor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof StyleKey) {
                StyleKey that = (StyleKey) o;
                return Float.compare(that.height, height) == 0 && Float.compare(that.lineWidth, lineWidth) == 0 && color == that.color;
            } else return false;
        }

        @Override
        public int hashCode() {
            // +0.0f and -0.0f both hash to 0 here, while Float.compare keeps them unequal in
            // equals. That stays consistent, because equal keys always get equal hashes.
            int result = height != +0.0f ? Float.floatToIntBits(height) : 0;
            result = 31 * result + (lineWidth != +0.0f ? Float.floatToIntBits(lineWidth) : 0);
            result = 31 * result + color;
            return result;
        }
    }
}
