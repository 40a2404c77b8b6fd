package com.midaza.positionsdk.positioning.scan;

import android.content.Context;

import com.midaza.positionsdk.positioning.options.BeaconConfig;

/**
 * Lifecycle contract for a beacon source: init first, then options and listener, then start/stop,
 * and release last.
 */
public interface BeaconScanner {

    boolean init(Context context);

    void setScanListener(ScanCallback callback);

    void setScanOptions(BeaconConfig options);

    /**
     * 开始扫描
     *
     * @return true 扫描成功 false 扫描失败
     */
    boolean startScan();


    /**
     * 停止扫描
     *
     * @return true 停止成功  false 停止失败
     */
    boolean stopScan();

    /**
     * 释放资源,如果仅仅做了停止操作,可能不会销毁监听等接口
     */
    boolean release();
}
