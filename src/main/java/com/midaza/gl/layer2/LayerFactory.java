/*
 * Builds BufferLayers for polygon styles: one feature becomes an ExtrusionRenderer, and a list
 * becomes a single FeatureLayer mesh.
 */
package com.midaza.gl.layer2;

import com.midaza.gl.model.Feature;
import com.midaza.gl.style2.StyleData;

import java.util.List;

public final class LayerFactory {
    public static BufferLayer createLayer(com.midaza.gl.layer.FeatureLayer owner,
                                          StyleData.PolygonStyleData spec,
                                          Feature feature) {
        return new ExtrusionRenderer(owner, spec, feature);
    }

    /**
     * FeatureLayer stores this list without copying it.
     */
    public static BufferLayer createBatchLayer(com.midaza.gl.layer.FeatureLayer owner,
                                               StyleData.PolygonStyleData spec,
                                               List<Feature> features) {
        return new FeatureLayer(owner, spec, features);
    }
}
