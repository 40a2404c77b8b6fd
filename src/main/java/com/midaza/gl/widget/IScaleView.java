/*
 * Scale bar contract: redraw against a map view, and show or hide it.
 */
package com.midaza.gl.widget;

import com.midaza.gl.view.MapView;

/**
 * 控件接口：比例尺
 */
public interface IScaleView {
    void refresh(MapView mapView);

    void setEnable(boolean enabled);
}
