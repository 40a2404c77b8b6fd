/*
 * Holds beacon scan settings: a scan interval that defaults to 1000 and can be read back, plus a
 * UUID, major and minor that callers can override through setters.
 */
package com.midaza.positionsdk.positioning.options;

/**
 * 信标参数设置
 */
public class BeaconConfig {
    private int scanInterval = 1000;
    private String uuid = "fda50693-a4e2-4fb1-afcf-c6eb07647825";
    private int major = -10000;
    private int minor = -10000;

    public int getScanInterval() {
        return scanInterval;
    }

    public void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }
}
