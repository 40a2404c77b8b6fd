package com.midaza.positionsdk.positioning.sup;

import com.midaza.positionsdk.positioning.Position;

/**
 * 定位接口
 */
public interface OnPositioningListener {
    /**
     * 报错
     *
     * @param code
     */
    void onError(int code);

    /**
     * 定位结果回调
     *
     * @param location
     */
    void onPositioningResult(Position location);
}
