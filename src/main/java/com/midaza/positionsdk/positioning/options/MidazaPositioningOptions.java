/*
 * Holds the parameters of a positioning request. Each setter stores its value and also raises a
 * matching has-flag, so a reader can tell a value the caller set apart from the Java default (0,
 * false or null). Callers are expected to check hasX() before trusting getX(). No method clears a
 * flag, so once a value is set it stays marked as set.
 */
package com.midaza.positionsdk.positioning.options;

/**
 * 定位请求参数设置
 */
public final class MidazaPositioningOptions {
    /**
     * 是否使用回调
     */
    private boolean useCallback = false;
    /**
     *  主ID
     */
    private int major;
    /**
     * 子ID
     */
    private int minor;
    /**
     * 自定义UUID
     */
    private String uuid;
    /**
     * Raised only by the matching setters; they separate an explicit 0 or null from the field's
     * default.
     */
    private boolean hasMajor = false;
    private boolean hasMinor = false;
    private boolean hasUUID = false;
    /**
     * 扫描周期，每X毫秒扫描一次，越小扫描越频繁
     */
    private int period;
    /**
     * 有效时间，发现的设备在X毫秒之后将失效
     */
    private int invalidTime;
    /**
     * 服务器地址
     */
    private String url;
    /**
     * 坐标变换基数
     */
    private double base;
    /**
     * Set-flags for the scan and server fields below; each is raised only inside its own setter.
     */
    private boolean hasPeriod = false;
    private boolean hasValidTime = false;
    private boolean hasUrl = false;
    private boolean hasBase = false;
    private boolean hasUseCallback = false;

    /**
     * Has no default: it stays 0 until setPort is called, and hasPort tells the two cases apart.
     */
    private int port;

    private boolean hasPort = false;

    /**
     * 信标屏蔽时间
     */
    private int overdue;

    /**
     * Raised by setOverdue, so an explicit overdue of 0 can be told apart from one never set.
     */
    private boolean hasOverdue = false;

    public double getBase() {
        return base;
    }

    public int getInvalidTime() {
        return invalidTime;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getOverdue() {
        return overdue;
    }

    public int getPeriod() {
        return period;
    }

    public int getPort() { return port; }

    public String getUrl() {
        return url;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean hasBase() {
        return hasBase;
    }

    public boolean hasMajor() {
        return hasMajor;
    }

    public boolean hasMinor() {
        return hasMinor;
    }

    public boolean hasOverdue() {
        return hasOverdue;
    }

    public boolean hasPeriod() {
        return hasPeriod;
    }

    public boolean hasPort() { return hasPort; }

    public boolean hasUUID() {
        return hasUUID;
    }

    public boolean hasUrl() {
        return hasUrl;
    }

    public boolean hasUseCallback() {
        return hasUseCallback;
    }

    public boolean hasValidTime() {
        return hasValidTime;
    }

    /**
     * Returns false both when unset and when the caller set false; only hasUseCallback separates
     * the two.
     */
    public boolean isUseCallback() {
        return useCallback;
    }

    public void setBase(double base) {
        this.base = base;
        hasBase = true;
    }

    /**
     * Raises hasValidTime, which is the flag that hasValidTime() reports for this field.
     */
    public void setInvalidTime(int invalidTime) {
        hasValidTime  = true;
        this.invalidTime = invalidTime;
    }

    public void setMajor(int major) {
        this.major = major;
        hasMajor = true;
    }

    public void setMinor(int minor) {
        this.minor = minor;
        hasMinor = true;
    }

    public void setOverdue(int overdue) {
        this.overdue = overdue;
        hasOverdue = true;
    }

    public void setPeriod(int period) {
        this.period = period;
        hasPeriod = true;
    }

    public void setPort(int port) {
        this.port = port;
        hasPort = true;
    }

    public void setUrl(String url) {
        this.url = url;
        hasUrl = true;
    }

    /**
     * The flag is raised even when the value is false, so an explicit false counts as set.
     */
    public void setUseCallback(boolean useCallback) {
        hasUseCallback = true;
        this.useCallback = useCallback;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
        hasUUID = true;
    }
}
