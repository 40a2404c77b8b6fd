/*
 * Floor picker contract: take a floor list, highlight the current floor id, show or hide, and
 * report taps to an OnItemClickListener as the old and new floor ids.
 */
package com.midaza.gl.widget;

import com.midaza.gl.data.model.FloorDataModel;

import java.util.List;

/**
 * 控件接口：楼层选择
 */
public interface IFloorView {
    void refresh(String floorId);

    void setEnable(Boolean enable);

    void setFloorModels(List<FloorDataModel> floorModels);

    void setOnItemClickListener(OnItemClickListener listener);

    interface OnItemClickListener {
        void onItemClick(String oldFloor, String floorId);
    }
}
