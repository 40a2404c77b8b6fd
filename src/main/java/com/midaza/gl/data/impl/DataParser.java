/*
 * Turns the map data server's JSON bodies into models: a floor array becomes a list of
 * FloorDataModel, and a layer object becomes a PlanarGraph. Both methods catch JSONException and
 * return null, so callers must treat null as unreadable data.
 */
package com.midaza.gl.data.impl;

import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.model.FeatureCollection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Parses the map data server's answers; null on data it cannot read.
 */
class DataParser {

    private DataParser() {
    }

    static List<FloorDataModel> parseFloorData(DataFormatConstants format, String body) {
        try {
            JSONArray array = new JSONArray(body);
            List<FloorDataModel> floors = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                FloorDataModel floor = new FloorDataModel();
                // floorId is the only required key; getString throws when it is missing, so one
                // floor without it makes the whole list null.
                floor.setFloorId(json.getString("floorId"));
                // Absent optional strings stay null rather than becoming empty strings.
                floor.setBuildingId(json.optString("buildingId", null));
                floor.setMapId(json.optString("mapId", null));
                floor.setFloorAddress(json.optString("floorAddress", null));
                floor.setName(json.optString("name", null));
                floor.setNameEn(json.optString("nameEn", null));
                // An absent seq reads as 0, an absent altitude as 0, and an absent defaultFloor as
                // false.
                floor.setSeq(json.optInt("seq"));
                floor.setAltitude(json.optDouble("altitude", 0));
                floor.setDefaultFloor(json.optBoolean("defaultFloor"));
                floors.add(floor);
            }
            return floors;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The body is one object whose keys are layer names ("frame", "area", "facility", ...), each a
     * GeoJSON FeatureCollection.
     */
    static PlanarGraph parsePlanarGraph(String floorId, String body) {
        try {
            JSONObject json = new JSONObject(body);
            HashMap<String, FeatureCollection> layers = new HashMap<>();
            // Key order is unspecified, which does not matter because the layers go into a map.
            Iterator<String> names = json.keys();
            while (names.hasNext()) {
                String name = names.next();
                // A layer value that is not an object makes getJSONObject throw, so the whole
                // graph becomes null.
                layers.put(name, FeatureCollection.fromJson(json.getJSONObject(name)));
            }
            // An empty body object still gives a graph, just one with no layers.
            return new PlanarGraph(floorId, layers);
        } catch (JSONException e) {
            return null;
        }
    }
}
