package com.midaza.positionsdk.positioning.client;

import android.content.Context;

/**
 * 统一网络定位客户端方法接口
 */

public interface PositionClient {

    /**
     * 设置服务器端口
     *
     * @param port
     */
    void setPort(int port);

    /**
     * 初始化客户端
     */
    void init(Context cxt);

    /**
     * 设置回调监听
     *
     * @param l
     */
    void setListener(PositionListener l);

    /**
     * 停止客户端
     */
    boolean stop();

    /**
     * 向服务器发送定位数据包
     *
     * @param msg 定位json数据
     * @return 是否发送成功
     */
    boolean send(String msg);

    /**
     * 设置超时时间
     *
     * @param timeout
     */
    void setTimeout(int timeout);

    /**
     * 设置服务器地址
     *
     * @param host
     */
    void setHost(String host);

    /**
     * 释放业务客户端资源
     */
    boolean release();
}
