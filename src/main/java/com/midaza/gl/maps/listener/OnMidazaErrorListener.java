/*
 * Callback for failures when map data is requested; DEFAULT is an instance that ignores every
 * failure, usable wherever no handler is supplied.
 */
package com.midaza.gl.maps.listener;

/**
 * 异常接口
 */
public interface OnMidazaErrorListener {

    OnMidazaErrorListener DEFAULT = new OnMidazaErrorListener() {
        @Override
        public void onRequestMapDataFailure(Exception exception) {

        }
    };

    /**
     * 请求地图发生错误
     * @param exception 异常
     */
    void onRequestMapDataFailure(Exception exception);
}
