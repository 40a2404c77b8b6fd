/*
 * Used by NetworkDataSource in place of a cache when none is supplied. Every load returns null,
 * which callers read as a miss, and every put and clear does nothing, so each request goes to the
 * network.
 */
package com.midaza.gl.data.impl;

import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;

import java.util.List;

/**
 * 空实现的缓存
 */
public class EmptyDataSourceCache implements IDataSourceCache {
    @Override
    public void clear() {

    }

    @Override
    public List<FloorDataModel> loadFloorDataWithBuilding(String buildingId) {
        // Null is the miss signal that NetworkDataSource tests before it builds a network request.
        return null;
    }

    @Override
    public void putFloorDataWithBuilding(String buildingId, List<FloorDataModel> floorData) {

    }

    @Override
    public List<FloorDataModel> loadFloorDataWithMap(String mapId) {
        return null;
    }

    @Override
    public void putFloorDataWithMap(String mapId, List<FloorDataModel> floorData) {

    }

    @Override
    public PlanarGraph loadPlanarGraph(String flId) {
        return null;
    }

    @Override
    public void putPlanarGraph(String flId, PlanarGraph planarGraph) {

    }
}
