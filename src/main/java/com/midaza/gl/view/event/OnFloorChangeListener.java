/*
 * Defines callbacks for the start and end of a floor change, each given the floor id. DEFAULT is a
 * shared listener whose callbacks do nothing.
 */
package com.midaza.gl.view.event;

/**
 * 楼层切换事件
 */
public interface OnFloorChangeListener {

    OnFloorChangeListener DEFAULT = new OnFloorChangeListener() {
        @Override
        public void onFloorChangedBegin(String floorId) {

        }

        @Override
        public void onFloorChangedEnd(String floorId) {

        }
    };

    void onFloorChangedBegin(String floorId);

    void onFloorChangedEnd(String floorId);
}
