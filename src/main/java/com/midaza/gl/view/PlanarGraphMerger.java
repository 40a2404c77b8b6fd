/*
 * Merges several PlanarGraphs into one keyed by feature-collection name. merge starts from copies
 * of background's collections, then folds in each value with a data map in order. A name not yet
 * present gets a copy of the value's collection, a present one has the value's features appended,
 * and null or empty collections are skipped.
 */
package com.midaza.gl.view;

import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

class PlanarGraphMerger {


    static PlanarGraph merge(PlanarGraph background, PlanarGraph... values) {

        HashMap<String, FeatureCollection> baseMap = new HashMap<String, FeatureCollection>();
        // A null background or empty data map gives an empty start; its floor id is never used.
        if (background != null) {
            HashMap<String, FeatureCollection> base = background.getDataMap();
            if (base != null && base.size() != 0) {
                for (Map.Entry<String, FeatureCollection> entry : base.entrySet()) {
                    baseMap.put(entry.getKey(),
                            FeatureCollection.fromFeatureCollection(entry.getValue()));
                }
            }
        }

        // Stays empty until a value with a non-empty floor id appears, and later ids never replace
        // it: values with floor ids (empty, F2, F3) give F2.
        String floorId = "";
        for (PlanarGraph value : values) {
            if (value == null || value.getDataMap() == null) {
                continue;
            }
            floorId = StringUtils.isEmpty(floorId) && !StringUtils.isEmpty(value.getFloorId()) ? value.getFloorId() : floorId;
            Map<String, FeatureCollection> features = value.getDataMap();
            for (Map.Entry<String, FeatureCollection> entry : features.entrySet()) {
                String key = entry.getKey();
                FeatureCollection collection = entry.getValue();
                if (collection == null || collection.getFeatures() == null || collection.getFeatures().size() == 0) {
                    continue;
                }
                if (baseMap.get(key) == null) {
                    baseMap.put(key, FeatureCollection.fromFeatureCollection(collection));
                } else {
                    baseMap.get(key).addFeatures(collection.getFeatures());
                }
            }
        }

        return new PlanarGraph(floorId, baseMap);

    }

    /**
     * Returns null for a null graph; otherwise looks the collection up by name.
     */
    static FeatureCollection getFeatureCollection(PlanarGraph graph, String key) {
        return graph == null ? null : graph.getFeatureCollectionByName(key);
    }


}
