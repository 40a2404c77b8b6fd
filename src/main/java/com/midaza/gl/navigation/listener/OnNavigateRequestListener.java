package com.midaza.gl.navigation.listener;

import com.midaza.gl.navigation.exception.NavigateException;

/**
 * 导航回调监听器
 */

public interface OnNavigateRequestListener {
    /**
     * 请求路线成功
     */
    void onRequestSucceed();

    /**
     * 请求路线失败
     * @param e 错误信息
     */
    void onRequestFailed(NavigateException e);
}
