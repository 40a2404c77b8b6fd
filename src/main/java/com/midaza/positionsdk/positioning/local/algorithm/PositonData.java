/*
 * Holds one position result (x, y, floor id and precision) and carries it through an Android
 * Parcel.
 */
package com.midaza.positionsdk.positioning.local.algorithm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 定位结果
 */

public class PositonData implements Parcelable {

    //位置
    private double x;
    private double y;
    private String floorId;
    private double precision = 0;//定位精度

    /**
     * Reads the fields in the order writeToParcel writes them: two doubles, a string, then a
     * double. Changing one side without the other corrupts every later field.
     */
    protected PositonData(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
        floorId = in.readString();
        precision = in.readDouble();
    }

    @Override
    public String toString() {
        return "PositonData{" +
                "x=" + x +
                ", y=" + y +
                ", floorId='" + floorId + '\'' +
                ", precision=" + precision +
                '}';
    }

    /**
     * The Parcel constructor is the only constructor, so instances come from this creator.
     */
    public static final Creator<PositonData> CREATOR = new Creator<PositonData>() {
        @Override
        public PositonData createFromParcel(Parcel in) {
            return new PositonData(in);
        }

        @Override
        public PositonData[] newArray(int size) {
            return new PositonData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeString(floorId);
        dest.writeDouble(precision);
    }
}
