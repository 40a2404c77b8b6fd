/*
 * Zoom control contract: receive the map view it acts on, and show or hide it.
 */
package com.midaza.gl.widget;

import com.midaza.gl.view.MapView;

/**
 * 控件接口: 放大缩小
 */
public interface IZoomView {
    void onAttachMapView(MapView mapView);

    void setEnable(boolean enable);
}
