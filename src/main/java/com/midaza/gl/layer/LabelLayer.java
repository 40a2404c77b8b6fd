/*
 * Builds and draws the text and icon labels for one overlay from one or more feature collections.
 * The constructor keeps each feature that has a style and passes canRender, wraps it in a
 * LabelRenderer, sorts the list by LabelManager.PRIORITY_ORDER and compiles one textured program
 * that every renderer shares. updateText swaps a renderer for a fresh one when a feature's text
 * value changes and sorts again, so the list stays in priority order. onDraw draws every label in
 * list order until release frees the renderers and the program.
 */
package com.midaza.gl.layer;

import com.midaza.gl.GLContext;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.render.LabelManager;
import com.midaza.gl.layer2.LabelRenderer;
import com.midaza.gl.marker.texture.TextureLoader;
import com.midaza.gl.shader.TextureMatrixProgram;
import com.midaza.gl.style2.StyleProvider;
import com.midaza.gl.style2.StyleData.FeatureStyle;
import com.midaza.gl.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LabelLayer extends AbstractOverlay {
    /**
     * Sorted by LabelManager.PRIORITY_ORDER after construction and after each text change; onDraw
     * draws in this order.
     */
    private List<LabelRenderer> labels = new ArrayList<>();
    private FeatureCollection features;
    private final TextureLoader textureLoader;
    private TextureMatrixProgram program;

    public LabelLayer(GLContext context, IBitmapLoader loader, String layerName, FeatureCollection... collection) {
        super(context, layerName);
        features = FeatureCollection.fromMultiFeatureCollection(collection);
        textureLoader = new TextureLoader(context.getContext(), loader);
        for (Feature feature : features.getFeatures()) {
            // A feature with no style for this overlay gets no label at all.
            FeatureStyle featureStyle = context.getStyleManager().getFeatureStyle(name, feature);
            if (featureStyle == null) {
                continue;
            }
            if (canRender(featureStyle, feature,layerName)) {
                labels.add(new LabelRenderer(this, featureStyle, feature));
            }
        }
        Collections.sort(labels, LabelManager.PRIORITY_ORDER);
        // The fragment shader multiplies the texture's alpha by u_Opacity, so one uniform fades a
        // label without changing its color channels.
        program = new TextureMatrixProgram("uniform mat4 viewMatrix;\nuniform mat4 projectionMatrix;\nuniform mat4 modelMatrix;\nattribute vec4 a_Position;\nattribute vec2 a_TextureCoordinates;\nvarying vec2 v_TextureCoordinates;\nvoid main()\n{\n    v_TextureCoordinates = a_TextureCoordinates;\n    gl_Position = projectionMatrix * viewMatrix * modelMatrix * a_Position;\n}",
                "precision mediump float;\nuniform sampler2D u_TextureUnit;\nuniform float u_Opacity;\nvarying vec2 v_TextureCoordinates;\nvoid main()\n{\n    vec4 textureColor = texture2D(u_TextureUnit, v_TextureCoordinates);\n    float textureOpacity = textureColor.w;\n    gl_FragColor = vec4(textureColor.x,textureColor.y,textureColor.z,textureOpacity * u_Opacity);\n}");
    }

    /**
     * Scans in priority order and returns the first label whose feature id equals featureName; a
     * null or empty name, or no match, gives null.
     */
    public LabelRenderer findLabel(String featureName) {
        if (!StringUtils.isEmpty(featureName)) {
            for (LabelRenderer renderer : labels) {
                Feature feature = renderer.getFeature();
                if (feature == null) {
                    continue;
                }
                if (StringUtils.isEqual(feature.getId(), featureName)) {
                    return renderer;
                }
            }
        }
        return null;
    }

    /**
     * Returns true only when the stored text really changed; a missing label, a missing or
     * invisible style, or an equal text leaves everything as it was.
     */
    public boolean updateText(String featureName, String text) {
        boolean isChanged = false;
        LabelRenderer renderer = findLabel(featureName);
        if (renderer != null) {
            Feature feature = renderer.getFeature();
            if (feature != null) {
                FeatureStyle featureStyle = context.getStyleManager().getFeatureStyle(name, feature);
                if (featureStyle == null || !featureStyle.visible) {
                    return isChanged;
                }

                String nowText = feature.getStringProperty(featureStyle.textField);
                if (!StringUtils.isEqual(nowText,text)){
                    isChanged = true;
                    // The new text is written into the feature's own properties, so the rebuilt
                    // renderer and later style lookups read it from there.
                    feature.getProperties().put(featureStyle.textField,text);
                    labels.remove(renderer);
                    // The old renderer is taken out and released before its replacement is built,
                    // and the list is sorted again so the new one does not just stay at the end.
                    renderer.releaseLabel();
                    LabelRenderer labelRenderer = new LabelRenderer(this, featureStyle, feature,true);
                    labels.add(labelRenderer);
                    Collections.sort(labels, LabelManager.PRIORITY_ORDER);
                }
            }
        }
        return isChanged;
    }

    // Area text needs a text value; other layers need a local source or an icon value.
    private boolean canRender(FeatureStyle featureStyle, Feature feature,String layerName) {
        if (layerName.equals("areaText")){
            String textField = feature.getStringProperty(featureStyle.textField);
            if (!StringUtils.isEmpty(textField)) {
                return true;
            }
        }else {
            // Outside the area-text layer a style must pass isValid first; then a local source
            // type is enough even without an icon value.
            if (featureStyle.isValid()) {
                if (StringUtils.isEqual(featureStyle.type, StyleProvider.SourceType.LOCAL.toString())) {
                    return true;
                }
                String iconUri = feature.getStringProperty(featureStyle.iconField);
                if (!StringUtils.isEmpty(iconUri)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDraw(GLContext context) {
        double mapZoom = context.getCamera().getDistanceSquared();
        // 不显示地点信息
        if (mapZoom > 110.0) {
            return;
        }
        // Depth testing is turned off and the shared program is bound once; each renderer is
        // handed that program before it draws.
        context.disableDepthTest();
        program.use();
        for (LabelRenderer iconRenderer : labels) {
            iconRenderer.setProgram(program);
            iconRenderer.draw(context);
        }
    }

    @Override
    public void release() {
        super.release();
        for (LabelRenderer renderer : labels) {
            renderer.releaseLabel();
        }
        program.delete();
    }

    public TextureLoader getTextureLoader() {
        return textureLoader;
    }

    /**
     * Returns the live list, not a copy, so callers see the same ordered labels.
     */
    public List<LabelRenderer> getLabels() {
        return labels;
    }
}
