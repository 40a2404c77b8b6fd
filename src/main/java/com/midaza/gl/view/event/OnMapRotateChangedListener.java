/*
 * Declares a callback that receives the map's rotation angle when it changes. DEFAULT is a shared
 * instance that ignores it.
 */
package com.midaza.gl.view.event;

/**
 * 地图旋转角度变化监听类
 */
public interface OnMapRotateChangedListener {

    OnMapRotateChangedListener DEFAULT = new OnMapRotateChangedListener() {
        @Override
        public void onMapRotateChanged(double angle) {

        }
    };
    /**
     * 地图旋转角度改变事件
     *
     * @param angle 地图绕中心点旋转的角度
     */
    void onMapRotateChanged(double angle);
}
