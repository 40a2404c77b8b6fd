package com.midaza.gl.view;

import static org.junit.Assert.assertEquals;

import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.model.FeatureCollection;

import org.junit.Test;

import java.util.HashMap;

/** PlanarGraphMerger folding floor graphs over a background graph. */
public class PlanarGraphMergerTest {

    private static PlanarGraph graph(String floorId, String id) {
        HashMap<String, FeatureCollection> data = new HashMap<>();
        data.put("area", FeatureCollection.fromJson("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
                + "\"properties\":{\"id\":\"" + id + "\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,2]}}]}"));
        return new PlanarGraph(floorId, data, 0, 0);
    }

    @Test
    public void aGraphWithoutADataMapIsSkippedAsANullGraphIs() {
        PlanarGraph merged = PlanarGraphMerger.merge(graph("F0", "bg"), new PlanarGraph("F9", null, 0, 0), graph("F1", "shop"));
        assertEquals("F1", merged.getFloorId());
        assertEquals(2, merged.getFeatureCollectionByName("area").getFeatures().size());
    }
}
