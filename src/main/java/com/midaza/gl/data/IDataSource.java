package com.midaza.gl.data;

import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;

import java.util.List;

/**
 * Floor lists and planar graphs of the map data server.
 */
public interface IDataSource {

    void requestFloorWithBuilding(String buildingId, CallBack<List<FloorDataModel>> callBack);

    void requestFloorWithMap(String mapId, CallBack<List<FloorDataModel>> callBack);

    void requestPlanarGraph(String floorId, CallBack<PlanarGraph> callBack);

    void cancelAll();

    void clearCache();
}
