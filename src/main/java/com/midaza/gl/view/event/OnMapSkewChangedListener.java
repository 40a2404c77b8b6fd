/*
 * Declares a callback that receives the map's pitch angle as a float. DEFAULT is a shared instance
 * that ignores it.
 */
package com.midaza.gl.view.event;

/**
 * 地图俯仰角度变化监听类
 */
public interface OnMapSkewChangedListener {

    OnMapSkewChangedListener DEFAULT = new OnMapSkewChangedListener() {
        @Override
        public void onMapSkewChanged(float angle) {

        }
    };
    /**
     * 地图俯仰角度改变事件
     *
     * @param angle 地图俯仰角度
     */
    void onMapSkewChanged(float angle);
}
