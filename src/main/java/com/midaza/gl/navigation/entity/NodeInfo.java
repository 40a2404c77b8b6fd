/*
 * Stores a navigation node as a floor id, Web Mercator x and y in metres, and a height z, and
 * keeps a cached longitude/latitude form in step with them. Setting the geographic point
 * recomputes x, y and z from it. Setting x, y or z drops the cache, and getLngLat rebuilds it on
 * its next call. Only the floor id and x, y, z cross a Parcel, so an unparcelled node also
 * rebuilds its geographic point lazily.
 */
package com.midaza.gl.navigation.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 节点信息
 */
@SuppressWarnings("unused")
public class NodeInfo implements Parcelable, Serializable, Cloneable {

    private String mFloorId;
    /**
     * X 轴，Web 墨卡托坐标，单位：米
     */
    private double mX;
    /**
     * Y 轴，单位：米
     */
    private double mY;
    /**
     * Z 轴（高度），单位：米
     */
    private double mZ;

    /**
     * 经纬度坐标
     */
    private LngLat mLngLat;

    public NodeInfo() {

    }

    /**
     * Reads the fields in the order writeToParcel writes them; mLngLat is not carried, stays null,
     * and is derived on the first getLngLat call.
     */
    protected NodeInfo(Parcel in) {
        mFloorId = in.readString();
        mX = in.readDouble();
        mY = in.readDouble();
        mZ = in.readDouble();
    }

    /**
     * The point must be non-null, since the projection dereferences it at once; the floor id stays
     * null.
     */
    public NodeInfo(LngLat lngLat) {
        mLngLat = lngLat;
        lonLat2WebMercator();
    }

    public NodeInfo(NodeInfo info) {
        this.mFloorId = info.mFloorId;
        this.mX = info.mX;
        this.mY = info.mY;
        this.mZ = info.mZ;
        // 经纬度可能尚未计算（延迟计算）
        this.mLngLat = info.mLngLat == null ? null : new LngLat(info.mLngLat);
    }

    public NodeInfo(String floorId, double x, double y) {
        this(floorId, x, y, 0);
    }

    public NodeInfo(String floorId, double x, double y, double z) {
        this.mFloorId = floorId;
        this.mX = x;
        this.mY = y;
        this.mZ = z;
        webMercator2lonLat();
    }

    /**
     * Forward Web Mercator projection with the 20037508.34 m half-extent: longitude 180 gives x =
     * 20037508.34, and latitude 0 gives tan(π/4) = 1 and log 1 = 0, so y = 0; altitude becomes z.
     */
    private void lonLat2WebMercator() {
        double x = mLngLat.getLng() * 20037508.34 / 180;
        double y = Math.log(Math.tan((90 + mLngLat.getLat()) * Math.PI / 360)) / (Math.PI / 180);
        y = y * 20037508.34 / 180;
        this.mX = x;
        this.mY = y;
        this.mZ = mLngLat.getAlt();
    }

    /**
     * Inverse of lonLat2WebMercator: x = 20037508.34 maps back to longitude 180 and y = 0 to
     * latitude 0; z is reused as the altitude.
     */
    private void webMercator2lonLat() {
        double lng = (mX / 20037508.34) * 180;
        double lat = (mY / 20037508.34) * 180;
        lat = 180 / Math.PI * (2 * Math.atan(Math.exp(lat * Math.PI / 180)) - Math.PI / 2);
        mLngLat = new LngLat(lat, lng, mZ);
    }

    /**
     * Shallow copy: the clone shares the same LngLat object, whereas the copy constructor makes a
     * new one.
     */
    @Override
    protected NodeInfo clone() throws CloneNotSupportedException {
        return (NodeInfo) super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * 楼层ID
     */
    public String getFloorId() {
        return mFloorId;
    }

    /**
     * 获取经纬度坐标
     */
    public LngLat getLngLat() {
        if (mLngLat == null) {
            webMercator2lonLat();
        }
        return mLngLat;
    }

    /**
     * X 轴
     */
    public double getX() {
        return mX;
    }

    /**
     * Y 轴
     */
    public double getY() {
        return mY;
    }

    /**
     * Z 轴
     */
    public double getZ() {
        return mZ;
    }

    /**
     * 设置楼层ID
     */
    public void setFloorId(String floorId) {
        this.mFloorId = floorId;
    }

    /**
     * 经纬度坐标
     */
    public void setLngLat(LngLat lngLat) {
        this.mLngLat = lngLat;
        lonLat2WebMercator();
    }

    /**
     * X 轴
     */
    public void setX(double x) {
        // Clearing the cache makes the next getLngLat call reproject from the new coordinates.
        this.mX = x;
        mLngLat = null;
    }

    /**
     * Y 轴
     */
    public void setY(double y) {
        this.mY = y;
        mLngLat = null;
    }

    /**
     * Z 轴
     */
    public void setZ(double z) {
        this.mZ = z;
        mLngLat = null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFloorId);
        dest.writeDouble(mX);
        dest.writeDouble(mY);
        dest.writeDouble(mZ);
    }

    public static final Creator<NodeInfo> CREATOR = new Creator<NodeInfo>() {
        @Override
        public NodeInfo createFromParcel(Parcel in) {
            return new NodeInfo(in);
        }

        @Override
        public NodeInfo[] newArray(int size) {
            return new NodeInfo[size];
        }
    };

}
