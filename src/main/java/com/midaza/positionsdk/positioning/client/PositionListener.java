package com.midaza.positionsdk.positioning.client;

/**
 * 定位结果监听器
 */

public interface PositionListener {

    /**
     * 获取定位结果成功的回调
     *
     * @param locations 定位结果的json数据
     */
    void onSuccess(final String locations);

    /**
     * 获取定位结果失败的回调
     */
    void onFailure();

}
