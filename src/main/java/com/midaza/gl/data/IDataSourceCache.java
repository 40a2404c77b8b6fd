package com.midaza.gl.data;

import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;

import java.util.List;

/**
 * Cache of the data source's results; a load returns null on a miss.
 */
public interface IDataSourceCache {

    void clear();

    List<FloorDataModel> loadFloorDataWithBuilding(String buildingId);

    void putFloorDataWithBuilding(String buildingId, List<FloorDataModel> floorData);

    List<FloorDataModel> loadFloorDataWithMap(String mapId);

    void putFloorDataWithMap(String mapId, List<FloorDataModel> floorData);

    PlanarGraph loadPlanarGraph(String flId);

    void putPlanarGraph(String flId, PlanarGraph planarGraph);
}
