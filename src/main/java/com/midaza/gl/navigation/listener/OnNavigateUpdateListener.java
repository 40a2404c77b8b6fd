package com.midaza.gl.navigation.listener;

import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;

/**
 * 路线更新回调监听器
 */
public interface OnNavigateUpdateListener {
    /**
     * 路线指引随着位置更新而更新
     *
     * @param info 导航指引信息
     */
    void onNavigateUpdate(NaviInfo info);

    /**
     * 位置更新
     *
     * @param info 模拟位置
     */
    void onMockPosition(NodeInfo info);

    /**
     * Called when navigation is paused; onResumeNavi is its counterpart.
     */
    void onPauseNavi();

    void onResumeNavi();

}
