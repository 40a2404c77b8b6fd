package com.midaza.gl.maps.listener;

import com.midaza.gl.view.MapView;

/**
 * Callback fired once the given MapView is ready for use.
 */
public interface OnMapReadyListener {
    /**
     * 地图准备就绪
     * @param mapView 准备完成的view
     */
    void onMapReady(MapView mapView);
}
