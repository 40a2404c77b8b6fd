/*
 * Compass widget contract: redraw against a map view, swap its image, and show or hide it.
 */
package com.midaza.gl.widget;

import android.graphics.Bitmap;

import com.midaza.gl.view.MapView;

/**
 * 控件接口：指南针
 */
public interface ICompassView {
    void refresh(MapView mapView);

    void setCompassImage(Bitmap bitmap);

    void setEnable(boolean enable);
}
