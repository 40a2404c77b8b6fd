package com.midaza.gl.overlay;

import com.midaza.gl.geometry.Coordinate;

/**
 * 浮层元素接口
 *
 */
public interface OverlayCell {

    /**
     * 获取元素所属楼层id
     *
     * @return
     */
    String getFloorId();

    /**
     * 元素的地理坐标
     *
     * @return Coordinate
     */
    Coordinate getGeoCoordinate();

    /**
     * 元素的定位方法
     * <p>
     * 屏幕坐标系定位,当元素可见时会被调用
     *
     * @param screenCoordinate double[0]:x,double[1]:y
     */
    void position(double screenCoordinate[]);

}
