/*
 * Shows one feature's icon or text label as a texture that is requested on first draw. draw asks
 * for the texture once, taking the text path for the "areaText" layer and the icon path otherwise.
 * The texture loader reports back through a LabelListener, which stores the texture, registers the
 * renderer with the context's label manager and reruns collision resolution. Two flags gate
 * output: enabled, taken from the style, stops both drawing and loading, while visible, set by
 * collision resolution, only hides a loaded label. releaseLabel frees the texture and detaches the
 * listener.
 */
package com.midaza.gl.layer2;

import android.graphics.RectF;

import com.midaza.gl.GLContext;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.shader.ShaderProgram;
import com.midaza.gl.layer.LabelLayer;
import com.midaza.gl.marker.texture.AbstractTexture;
import com.midaza.gl.marker.texture.BitmapTexture;
import com.midaza.gl.marker.texture.TextureLoader;
import com.midaza.gl.model.Feature;
import com.midaza.gl.render.BoundedLabel;
import com.midaza.gl.style2.StyleData;
import com.midaza.gl.style2.StyleProvider;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.geometry.Coordinate;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class LabelRenderer extends OpacityRenderer implements BoundedLabel {
    private final AtomicBoolean visible = new AtomicBoolean(false);
    /**
     * Set by the first draw that finds no texture, so only one load is requested. Nothing resets
     * it, so a skipped or failed load is not retried.
     */
    private final AtomicBoolean requested = new AtomicBoolean(false);
    private BitmapTexture label = null;
    private final LabelLayer layer;
    private final Feature feature;
    private final String styleName;
    private final StyleData.FeatureStyle style;
    private final AtomicBoolean enabled;
    private LabelListener callback;

    public LabelRenderer(LabelLayer layer, StyleData.FeatureStyle style, Feature feature) {
        this(layer, style, feature, false);
    }

    public LabelRenderer(LabelLayer layer, StyleData.FeatureStyle style, Feature feature, boolean forceUpdate) {
        this.layer = layer;
        this.feature = feature;
        this.styleName = this.layer.getName();
        this.style = style;
        this.enabled = new AtomicBoolean(style.visible);
        // Always null in the constructor, so a listener is always created; forceUpdate makes every
        // texture arrival force a refresh.
        if (callback == null) {
            callback = new LabelListener(this, forceUpdate);
        }
    }


    private void buildLabel() {

        if (styleName.equals("areaText")) {
            buildTextLabel();
        } else {
            buildIconLabel();
        }
    }

    private void buildIconLabel() {
        String iconName = feature.getStringProperty(style.iconField);
        String path;
        // Local styles always load style.localIcon from the app assets, whatever the feature's
        // icon property holds.
        if (StringUtils.isEqual(style.type, StyleProvider.SourceType.LOCAL.toString())) {
            path = "file:///android_asset/" + style.localIcon;
        } else {
            // Remote icons are skipped when the property is the literal string "null", or when it
            // is empty on the "facility" layer. The label then stays null, and because requested
            // is already set, draw never asks again.
            if ("null".equals(iconName) || (StringUtils.isEmpty(iconName) && StringUtils.isEqual(this.styleName, "facility"))) {
                label = null;
                return;
            }
            path = style.baseUrl + iconName;
        }
        this.layer.getTextureLoader().loadUrlBitmap(layer.getContext(), path, style.iconWidth,
                style.iconHeight, new Coordinate(feature.getGeometry().getCentroid().getX(),
                        feature.getGeometry().getCentroid().getY()), callback, style.anchorX, style.anchorY);

    }


    private void buildTextLabel() {

        String text = feature.getStringProperty(style.textField);
        TextOption textOption = null;
        // Facility labels and features without text get no text option, so null is passed to the
        // loader.
        if (!this.styleName.equals("facility") && text != null) {
            textOption = new TextOption(text, style.backgroundColor, style.foregroundColor, style.enableOutLine
                    , style.outLineColor, style.textSize, style.outLineWidth, null);
        }

        String path;
        String iconName = feature.getStringProperty(style.iconField);
        if (StringUtils.isEqual(style.type, StyleProvider.SourceType.LOCAL.toString())) {
            path = "file:///android_asset/" + style.localIcon;
        } else {
            if ("null".equals(iconName) || (StringUtils.isEmpty(iconName) && StringUtils.isEqual(this.styleName, "facility"))) {
                label = null;
                return;
            }
            path = style.baseUrl + iconName;
        }

        // Asset paths produce a text-only bitmap and the path itself is not passed on; any other
        // path loads the icon with the text option drawn alongside.
        if (path.startsWith("file:///android_asset/")) {
            layer.getTextureLoader().loadTextBitmap(layer.getContext(), new Coordinate(feature.getGeometry().getCentroid().getX(),
                    feature.getGeometry().getCentroid().getY()), textOption, callback, style.anchorX, style.anchorY);
        } else {
            layer.getTextureLoader().loadIconBitmap(layer.getContext(), new Coordinate(feature.getGeometry().getCentroid().getX(),
                    feature.getGeometry().getCentroid().getY()), path, style.iconWidth, style.iconHeight, true, textOption,
                    callback, style.anchorX, style.anchorY);
        }
    }

    @Override
    public RectF getBounds() {
        // Null until a texture has arrived, and again after releaseLabel.
        return label != null ? label.getBounds(layer.getContext()) : null;
    }

    @Override
    public void draw(GLContext context) {
        // A disabled label neither draws nor starts loading.
        if (!isCollidable()) {
            return;
        }

        if (label != null) {
            if (isVisible()) {
                label.draw(context);
            }
        } else if (requested.compareAndSet(false, true)) {
            buildLabel();
        }
    }

    public void setProgram(ShaderProgram shaderProgram) {
        if (label != null) {
            label.setProgram(shaderProgram);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // The collision pass sets this; it gates drawing in draw.
        this.visible.set(visible);
    }

    public void setEnabled(boolean visible) {
        this.enabled.set(visible);
    }

    @Override
    public boolean isVisible() {
        return this.visible.get();
    }

    @Override
    public boolean isCollidable() {
        return this.enabled.get();
    }

    public void releaseLabel() {
        if (this.label != null) {
            this.label.releaseTexture();
            this.label = null;
        }

        // Clearing the listener's referent makes any texture still in flight release itself on
        // arrival instead of attaching to this renderer.
        this.callback.owner.clear();
        this.callback = null;
        this.layer.getContext().getLabelManager().remove(this);
    }

    public Feature getFeature() {
        return this.feature;
    }


    private static class LabelListener implements TextureLoader.TextureCallback {
        /**
         * Static, so the 50 ms throttle is shared by every label's listener rather than applied
         * per label.
         */
        private static volatile long lastUpdateMillis = -1;
        /**
         * Weak, so a pending load does not keep the renderer alive.
         */
        private final WeakReference<LabelRenderer> owner;
        private final boolean forceUpdate;

        LabelListener(LabelRenderer owner, boolean forceUpdate) {
            this.owner = new WeakReference<>(owner);
            this.forceUpdate = forceUpdate;
        }

        @Override
        public void onTextureReady(AbstractTexture bitmap) {
            LabelRenderer renderer = owner.get();
            if (renderer == null) {
                // The renderer is gone, so the arriving texture is released rather than left
                // allocated.
                if (bitmap != null) {
                    bitmap.releaseTexture();
                }
                return;
            }

            renderer.label = (BitmapTexture) bitmap;
            renderer.layer.getContext().getLabelManager().add(renderer);

            long currUpdateMillis = System.currentTimeMillis();

            // Collision resolution and refresh run on the first arrival, for forced listeners, or
            // once more than 50 ms have passed since the last run. Arrivals at 1000, 1030 and 1060
            // ms therefore run, skip and run.
            if (forceUpdate || -1 == lastUpdateMillis || currUpdateMillis - lastUpdateMillis > 50) {
                renderer.layer.getContext().getLabelManager().resolveCollisions();
                renderer.layer.getContext().refresh();
                lastUpdateMillis = currUpdateMillis;
            }
        }

        @Override
        public void onTextureError(Throwable error) {
            // An error leaves label null; requested stays set, so no new load is made.
            if (owner.get() != null) {
                owner.get().label = null;
            }
        }
    }
}
