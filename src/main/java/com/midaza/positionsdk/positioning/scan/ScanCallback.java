package com.midaza.positionsdk.positioning.scan;

import com.midaza.positionsdk.positioning.scan.beacon.Beacon;

import java.util.List;

/**
 * Receives batched scan results and numeric error codes from a BeaconScanner.
 */
public interface ScanCallback {

    /**
     * 获取扫描的蓝牙列表
     *
     * @param beacons 扫描的信标列表
     */
    void onBeaconsScanned(List<Beacon> beacons);

    /**
     * 扫描中出现的异常
     *
     * @param state 错误码
     */
    void onError(int state);
}
