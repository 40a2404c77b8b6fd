package com.midaza.gl.maps.listener;

import com.midaza.gl.navigation.exception.NavigateException;

/**
 * 路线规划结果监听器
 */
public interface OnRouteRequestListener {
    /**
     * 路线规划成功
     */
    void onRequestSucceed();

    /**
     * 路线规划失败
     * @param exception 报错具体信息
     */
    void onRequestFailed(NavigateException exception);
}
