/*
 * Keeps floor lists by building id and by map id, and planar graphs by floor id, each in its own
 * ConcurrentHashMap. A load returns null both for a null key and for a miss, a put drops null keys
 * and values, and clear empties all three maps.
 */
package com.midaza.gl.data.impl;

import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache shared by the data sources; safe to use from OkHttp threads and the main thread.
 */
public class MemoryDataSourceCache implements IDataSourceCache {

    /**
     * Stored lists and graphs are the caller's own objects, so later changes to them show up in
     * later loads.
     */
    private final Map<String, List<FloorDataModel>> floorsByBuilding = new ConcurrentHashMap<>();
    private final Map<String, List<FloorDataModel>> floorsByMap = new ConcurrentHashMap<>();
    private final Map<String, PlanarGraph> planarGraphs = new ConcurrentHashMap<>();

    @Override
    public void clear() {
        floorsByBuilding.clear();
        floorsByMap.clear();
        planarGraphs.clear();
    }

    @Override
    public List<FloorDataModel> loadFloorDataWithBuilding(String buildingId) {
        // ConcurrentHashMap.get throws NullPointerException on a null key, which is why null is
        // checked first.
        return buildingId == null ? null : floorsByBuilding.get(buildingId);
    }

    @Override
    public void putFloorDataWithBuilding(String buildingId, List<FloorDataModel> floorData) {
        put(floorsByBuilding, buildingId, floorData);
    }

    @Override
    public List<FloorDataModel> loadFloorDataWithMap(String mapId) {
        return mapId == null ? null : floorsByMap.get(mapId);
    }

    @Override
    public void putFloorDataWithMap(String mapId, List<FloorDataModel> floorData) {
        put(floorsByMap, mapId, floorData);
    }

    @Override
    public PlanarGraph loadPlanarGraph(String flId) {
        return flId == null ? null : planarGraphs.get(flId);
    }

    @Override
    public void putPlanarGraph(String flId, PlanarGraph planarGraph) {
        put(planarGraphs, flId, planarGraph);
    }

    /**
     * A null key or value is not kept (the map takes neither).
     */
    private static <T> void put(Map<String, T> map, String key, T value) {
        if (key != null && value != null) {
            // Putting a key that is already present replaces the earlier value.
            map.put(key, value);
        }
    }
}
