/*
 * Contract for a controller that holds the compass, floor, scale and zoom widgets, binds them to a
 * map view, turns each one on or off, and passes floor, rotation and scale updates on to them.
 */
package com.midaza.gl.widget;

import android.graphics.Bitmap;

import com.midaza.gl.view.MapView;

/**
 * 控件接口：所有组件UI接口
 */
public interface IMapUIController {
    void bindMapView(MapView mapView);

    void enableCompass(boolean enable);

    void enableFloorView(Boolean enable);

    void enableScaleView(boolean enable);

    void enableZoomView(boolean enable);

    void setCompassImage(Bitmap bitmap);

    void setCompassView(ICompassView compassView);

    void setFloorView(IFloorView floorView);

    void setScaleView(IScaleView scaleView);

    void setZoomView(IZoomView zoomView);

    void updateCurrentFloor(String floorId);

    void updateRotate(double rotate);

    void updateScale(double scale);
}
