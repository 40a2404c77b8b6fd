/*
 * Holds one latitude, longitude and altitude triple with no setters, and moves it between
 * components through an Android Parcel, Java serialization, cloning or the copy constructor.
 */
package com.midaza.gl.navigation.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 经纬度坐标点信息
 */
public class LngLat implements Parcelable, Serializable, Cloneable {

    private double mLng;
    private double mLat;
    private double mAlt;

    /**
     * Arguments come in latitude, longitude, altitude order, which differs from the field
     * declaration order.
     */
    public LngLat(double lat, double lng, double alt) {
        this.mLat = lat;
        this.mLng = lng;
        this.mAlt = alt;
    }

    /**
     * Must read the three doubles in exactly the lat, lng, alt order that writeToParcel writes
     * them, or the values land in the wrong fields.
     */
    protected LngLat(Parcel in) {
        mLat = in.readDouble();
        mLng = in.readDouble();
        mAlt = in.readDouble();
    }

    public LngLat(LngLat lngLat) {
        this.mLat = lngLat.mLat;
        this.mLng = lngLat.mLng;
        this.mAlt = lngLat.mAlt;
    }

    /**
     * Every field is a primitive double, so the field-by-field copy from Object.clone is fully
     * independent of the source.
     */
    @Override
    protected LngLat clone() throws CloneNotSupportedException {
        return (LngLat) super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 高度
     */
    public double getAlt() {
        return mAlt;
    }

    /**
     * 纬度
     */
    public double getLat() {
        return mLat;
    }

    /**
     * 经度
     */
    public double getLng() {
        return mLng;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLat);
        dest.writeDouble(mLng);
        dest.writeDouble(mAlt);
    }

    public static final Creator<LngLat> CREATOR = new Creator<LngLat>() {
        @Override
        public LngLat createFromParcel(Parcel in) {
            return new LngLat(in);
        }

        @Override
        public LngLat[] newArray(int size) {
            return new LngLat[size];
        }
    };

}
