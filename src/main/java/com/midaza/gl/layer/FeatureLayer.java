/*
 * Turns merged feature collections into drawable buffer layers for styled polygon features, draws
 * them with a lit color shader, and offers lookups and per-feature recoloring. The constructor
 * groups visible, non-point features by their polygon style and creates one renderer for a
 * single-feature group. Larger groups become batch layers of at most 3000 features, and all
 * drawables are then sorted by depth. A latch sized to the drawable count is passed to the task
 * dispatcher together with a task that notifies the listener. The color methods dispatch on two
 * renderer kinds: ExtrusionRenderer, which holds one feature, and the layer2 FeatureLayer batch,
 * which holds many ids.
 */
package com.midaza.gl.layer;

import android.opengl.GLES20;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.midaza.gl.GLContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.shader.MatrixProgram;
import com.midaza.gl.layer2.BufferLayer;
import com.midaza.gl.layer2.ExtrusionRenderer;
import com.midaza.gl.layer2.LayerFactory;
import com.midaza.gl.style.StyleSet;
import com.midaza.gl.render.update.Refreshable;
import com.midaza.gl.style2.StyleData;
import com.midaza.gl.task.Task;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.StringUtils;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FeatureLayer extends AbstractOverlay {
    /**
     * Created only when the context has a style manager. The same holds for drawables, features,
     * transform and loadLatch, which are all set inside the same branch.
     */
    private MatrixProgram program;
    private List<BufferLayer> drawables;
    private FeatureCollection features;
    private Matrix4 transform = null;
    private CountDownLatch loadLatch;

    /**
     * Never null, because setListener replaces null with NO_OP. The load task reads this field
     * when it runs, so a listener set after construction is still the one called.
     */
    private Refreshable listener = Refreshable.NO_OP;

    public FeatureLayer(GLContext context, String name, float layerDepth, FeatureCollection... collections) {
        super(context, name, layerDepth);

        if (context.getStyleManager() != null) {    // 样式管理器可能尚未设置
            program = new MatrixProgram("uniform mat4 viewMatrix;\n" +
                    "uniform mat4 projectionMatrix;\n" +
                    "uniform mat4 modelMatrix;\n" +
                    "uniform mat4 normalMatrix;\n" +
                    "uniform bool u_enableTexture;\n" +
                    "uniform float u_Opacity;\n" +
                    "attribute vec4 a_Color;\n" +
                    "attribute vec4 a_Position;\n" +
                    "attribute vec3 a_Normal;\n" +
                    "attribute vec2 a_TextureCoordinates;\n" +
                    "varying vec4 v_Color;\n" +
                    "varying vec3 v_Normal;\n" +
                    "varying vec2 v_TextureCoordinates;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    v_Normal= mat3(normalMatrix)*a_Normal;\n" +
                    "    v_Color = vec4(a_Color.x,a_Color.y,a_Color.z,a_Color.w * u_Opacity);\n" +
                    "    if(u_enableTexture){\n" +
                    "        v_TextureCoordinates = a_TextureCoordinates;\n" +
                    "    }\n" +
                    "    gl_Position = projectionMatrix*viewMatrix*modelMatrix*a_Position;\n" +
                    "}", "precision mediump float;\n" +
                    "uniform vec3 u_lightPos;\n" +
                    "uniform vec4 u_ambientLightColor;\n" +
                    "uniform vec4 u_ambientMaterial;\n" +
                    "uniform vec4 u_diffuseLightColor;\n" +
                    "uniform vec4 u_diffuseMaterial;\n" +
                    "uniform bool u_enableTexture;\n" +
                    "uniform sampler2D u_TextureUnit;\n" +
                    "varying vec4 v_Color;\n" +
                    "varying vec3 v_Normal;\n" +
                    "varying vec2 v_TextureCoordinates;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    vec4 ambientColor=v_Color*u_ambientLightColor*u_ambientMaterial;\n" +
                    "    vec3 L=u_lightPos;\n" +
                    "    L=normalize(L);\n" +
                    "    vec3 n=normalize(v_Normal);\n" +
                    "    float diffuseIntensity=max(0.0,dot(L,n));\n" +
                    "    vec4 diffuseColor=v_Color*u_diffuseLightColor*u_diffuseMaterial*diffuseIntensity;\n" +
                    "    gl_FragColor=ambientColor+diffuseColor;\n" +
                    "}");

            // The merged collection is kept for the query methods, which search every feature, not
            // only the drawn ones.
            this.features = FeatureCollection.fromMultiFeatureCollection(collections);
            this.drawables = new ArrayList<>();
            buildDrawables(features);

            // One count per drawable. With no drawables the latch starts at zero, which
            // CountDownLatch treats as already released.
            loadLatch = new CountDownLatch(drawables.size());

            // Same rule as AreaLayer: a nonzero depth gives a z translation, and zero reuses the
            // context's projection matrix as the transform.
            if (layerDepth != 0) {
                transform = new Matrix4()
                        .translate(0, 0, layerDepth);
            } else {
                transform = context.getProjectionMatrix();
            }

            // 通知更新
            context.getTaskDispatcher().submitWaiting(new Task<Object>() {
                @Override
                public Object getTag() {
                    return null;
                }

                @Override
                public void process(Object array) {
                    // Calls whichever listener is set when the dispatcher runs this task.
                    // submitWaiting receives loadLatch alongside the task.
                    listener.update();
                }
            }, null, loadLatch);
        }
    }

    public FeatureLayer(GLContext context, String name, FeatureCollection... collections) {
        this(context, name, 0, collections);
    }

    private void buildDrawables(FeatureCollection featureCollection) {
        if (StringUtils.isEqual("area", name)) {
            Logger.error("poi数量 :" + featureCollection.getFeatures().size());
        }
        HashMap<StyleData.PolygonStyleData, ArrayList<Feature>> featuresByStyle = groupFeatures(featureCollection);
        for (Map.Entry<StyleData.PolygonStyleData, ArrayList<Feature>> entry : featuresByStyle.entrySet()) {
            ArrayList<Feature> features = entry.getValue();
            StyleData.PolygonStyleData style = entry.getKey();
            // Size rules: one feature goes to LayerFactory.createLayer, two to 3000 share one
            // batch, and larger groups are split into batches of 3000.
            if (features.size() == 1) {
                drawables.add(LayerFactory.createLayer(this, style, features.get(0)));
            } else if (features.size() <= 3000) {
                drawables.add(LayerFactory.createBatchLayer(this, style, features));
            } else {    // 超过3000个时分批创建
                // This is the ceiling of size/3000. Example: 7000 features give 7000 % 3000 =
                // 1000, so 2 + 1 = 3 layers covering [0,3000), [3000,6000) and [6000,7000).
                // Exactly 6000 gives 2.
                int layerCount = (features.size() % 3000) == 0
                        ? (features.size() / 3000) : (features.size() / 3000 + 1);
                for (int i = 0; i < layerCount; i++) {
                    int j = ((i + 1) * 3000);
                    // Clamps the last slice's end to the list size.
                    if (j > features.size()) {
                        j = features.size();
                    }
                    // subList returns a view backed by the grouped list, not a copy.
                    drawables.add(LayerFactory.createBatchLayer(this, style, features.subList(i * 3000, j)));
                }
            }
        }
        if (drawables.size() > 1) {
            // Draw order follows BufferLayer.DEPTH_COMPARATOR across all styles rather than
            // insertion order. onDraw and findRenderableById both walk the list in this sorted
            // order.
            Collections.sort(drawables, BufferLayer.DEPTH_COMPARATOR);
        }
    }

    /**
     * Drops features with a null or invisible style, no geometry, or a Point geometry. The rest
     * are keyed by the style object itself, so grouping depends on PolygonStyleData's own equals
     * and hashCode.
     */
    private HashMap<StyleData.PolygonStyleData, ArrayList<Feature>> groupFeatures(FeatureCollection featureCollection) {
        HashMap<StyleData.PolygonStyleData, ArrayList<Feature>> featuresByStyle = new HashMap<>();
        for (Feature feature : featureCollection.getFeatures()) {
            StyleData.PolygonStyleData style = getContext().getStyleManager().getPolygonStyle(name, feature);
            if (style == null || !style.visible) {
                continue;
            }
            Geometry geometry = feature.getGeometry();
            if (geometry == null) {
                continue;
            }
            if (geometry instanceof Point) {
                continue;
            }
            ArrayList<Feature> features = featuresByStyle.get(style);
            if (features == null) {
                features = new ArrayList<>();
                features.add(feature);
                featuresByStyle.put(style, features);
            } else {
                features.add(feature);
            }
        }
        return featuresByStyle;
    }

    /**
     * Does nothing when the context has no render style set, so the light uniforms keep whatever
     * values they had last.
     */
    private void uploadLightUniforms() {
        StyleSet set = getContext().getRenderStyle();
        if (set != null) {
            // Style fields feed the lighting uniforms. Offset becomes the light position, stroke
            // color the ambient material, fill color the ambient light color, outline color the
            // diffuse light color, and halo color the diffuse material. glUniform writes to the
            // current program, so this must run after program.use.
            GLES20.glUniform3fv(program.lightPosLocation, 1, set.getOffset().getComponents(), 0);
            GLES20.glUniform4fv(program.ambientMaterialLocation, 1, set.getStrokeColor().getComponents(), 0);
            GLES20.glUniform4fv(program.ambientLightColorLocation, 1, set.getFillColor().getComponents(), 0);
            GLES20.glUniform4fv(program.diffuseLightColorLocation, 1, set.getOutlineColor().getComponents(), 0);
            GLES20.glUniform4fv(program.diffuseMaterialLocation, 1, set.getHaloColor().getComponents(), 0);
        }
    }

    public int getFillColor(Feature feature) {
        StyleData.PolygonStyleData style = getContext().getStyleManager().getPolygonStyle(name, feature);
        // Reads the style from the style manager, so it reports the styled fill color, not a color
        // set later through setColorById or its siblings.
        return style.fillColor;
    }

    public Feature findFeature(String id) {
        // Matches on the feature's "id" property and returns a copy of the first match in
        // collection order, or null.
        List<Feature> result = findFeaturesByProperty("id", id);
        if (result.isEmpty()) {
            return null;
        } else {
            return result.get(0);
        }
    }

    /**
     * Returns copies of every feature whose geometry contains the point, sorted by
     * Feature.COMPARATOR_AREA. Unlike drawing, this covers unstyled and invisible features too;
     * a feature with no geometry is skipped.
     */
    public List<Feature> queryFeaturesAt(Coordinate coordinate) {
        List<Feature> matched = new ArrayList<>();
        // Builds the JTS point from the raw map coordinate, not from the local coordinates used
        // for drawing. JTS contains is false for a point lying exactly on a polygon's boundary.
        Point point = MapEngine.GEOMETRY_FACTORY.createPoint(new com.vividsolutions.jts.geom.Coordinate(coordinate.x, coordinate.y));
        for (Feature feature : features.getFeatures()) {
            Geometry geometry = feature.getGeometry();
            if (geometry != null && geometry.contains(point)) {
                matched.add(new Feature(feature));
            }
        }
        Collections.sort(matched, Feature.COMPARATOR_AREA);
        return matched;
    }

    public List<Feature> findFeaturesByProperty(String key, String value) {
        List<Feature> matched = new ArrayList<>();
        for (Feature feature : features.getFeatures()) {
            // Because equals is called on the given String, only an equal String property matches.
            // A missing key or a non-String value never does.
            if (value.equals(feature.getProperties().get(key))) {
                matched.add(new Feature(feature));
            }
        }
        return matched;
    }

    public void setListener(Refreshable listener) {
        this.listener = listener == null ? Refreshable.NO_OP : listener;
    }

    public boolean setColorForIds(@ColorInt int color, String[] ids) {
        // Every drawable is visited. An ExtrusionRenderer is recolored when its feature id appears
        // in ids, stopping at the first hit, and a batch layer receives the whole array to apply
        // itself. The method returns true whether or not any id matched.
        for (BufferLayer renderable : drawables) {
            if (renderable instanceof ExtrusionRenderer) {
                for (String id : ids) {
                    if (StringUtils.isEqual(((ExtrusionRenderer) renderable).getFeature().getId(), id)) {
                        ((ExtrusionRenderer) renderable).setColor(color);
                        break;
                    }
                }
            }
            if (renderable instanceof com.midaza.gl.layer2.FeatureLayer) {
                ((com.midaza.gl.layer2.FeatureLayer) renderable).updateFeatures(color, ids);
            }
        }
        return true;
    }

    public boolean setColorById(@NonNull String id, @ColorInt int color) {
        // Only the first drawable holding the id, in depth-sorted order, is changed. The result is
        // true whenever one is found, even if it is neither renderer kind.
        BufferLayer bufferLayer = findRenderableById(id);
        if (bufferLayer != null) {
            if (bufferLayer instanceof ExtrusionRenderer) {
                ((ExtrusionRenderer) bufferLayer).setColor(color);
            }
            if (bufferLayer instanceof com.midaza.gl.layer2.FeatureLayer) {
                ((com.midaza.gl.layer2.FeatureLayer) bufferLayer).updateFeature(id, color);
            }
            return true;
        }
        return false;
    }

    public boolean setColorsById(HashMap<String, Integer> colors) {
        // Becomes true if any ExtrusionRenderer finds its id in the map with a non-null color, or
        // if any batch layer reports a change.
        boolean result = false;
        for (BufferLayer renderable : drawables) {
            if (renderable instanceof ExtrusionRenderer) {
                String id = ((ExtrusionRenderer) renderable).getFeature().getId();
                if (colors.get(id) != null) {
                    ((ExtrusionRenderer) renderable).setColor(colors.get(id));
                    result = true;
                }
            }
            if (renderable instanceof com.midaza.gl.layer2.FeatureLayer) {
                boolean r = ((com.midaza.gl.layer2.FeatureLayer) renderable).updateFeaturesByMap(colors);
                if (r) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    protected void onDraw(GLContext context) {
        context.enableDepthTest();
        program.use();
        program.setMatrices(context.getViewMatrix(), context.getCamera().getViewMatrix(), transform);
        // Uniforms are uploaded after program.use so they land in this program. The drawables then
        // draw in depth-sorted order.
        uploadLightUniforms();

        for (BufferLayer renderable : drawables) {
            renderable.draw(context);
        }
    }

    public boolean restoreColor(String id) {
        BufferLayer renderable = findRenderableById(id);
        if (renderable == null) {
            return false;
        }
        if (renderable instanceof ExtrusionRenderer) {
            // Passes on whatever the renderer reports. The result is also false when no drawable
            // holds the id or when the drawable is of another kind.
            return ((ExtrusionRenderer) renderable).updateIfDirty();
        } else if (renderable instanceof com.midaza.gl.layer2.FeatureLayer) {
            return ((com.midaza.gl.layer2.FeatureLayer) renderable).refreshFeature(id);
        }
        return false;
    }

    public BufferLayer findRenderableById(@NonNull String id) {
        // An empty id returns null before any search.
        if (StringUtils.isEmpty(id)) {
            return null;
        }

        for (BufferLayer renderable : drawables) {
            if (renderable instanceof ExtrusionRenderer) {
                // Single-feature renderers compare their own feature id, while batch layers answer
                // through hasFeature. The first match wins.
                if (id.equals(((ExtrusionRenderer) renderable).getFeature().getId())) {
                    return renderable;
                }
            } else if (renderable instanceof com.midaza.gl.layer2.FeatureLayer) {
                if (((com.midaza.gl.layer2.FeatureLayer) renderable).hasFeature(id)) {
                    return renderable;
                }
            }
        }

        return null;
    }

    @Override
    public void release() {
        super.release();
        // Drawables are released and the list cleared before the program is deleted.
        for (BufferLayer renderable : drawables) {
            renderable.release();
        }
        drawables.clear();
        program.delete();
    }

    @Override
    public int getPriority() {
        // "frame" maps to 1, "area" to 2, and any other name to the overlay default.
        return StringUtils.isEqual(name, "frame") ? 1 : (StringUtils.isEqual(name, "area") ? 2 : super.getPriority());
    }

    public CountDownLatch getLoadLatch() {
        return loadLatch;
    }

    public boolean resetState() {
        // Asks each renderer to reapply pending state: updateIfDirty for single-feature renderers
        // and applyPendingChanges for batch layers. The method always returns true.
        for (BufferLayer renderable : drawables) {
            if (renderable instanceof ExtrusionRenderer) {
                ((ExtrusionRenderer) renderable).updateIfDirty();
            }
            if (renderable instanceof com.midaza.gl.layer2.FeatureLayer) {
                ((com.midaza.gl.layer2.FeatureLayer) renderable).applyPendingChanges();
            }
        }
        return true;
    }

    public MatrixProgram getProgram() {
        return program;
    }
}
