/*
 * Holds one positioning result, which is either filled from plain values or parsed from a JSON
 * response: planar x and y, a floor id, a precision and a user/MAC string. Parsing uses opt
 * lookups, so absent keys fall back to 0 or an empty string instead of throwing. The object can
 * pass through Parcel and Serializable. getLongAndLat converts x and y from spherical Web Mercator
 * meters to degrees on its first call and caches the result.
 */
package com.midaza.positionsdk.positioning;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.midaza.positionsdk.positioning.device.LogUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 定位结果的JavaBean
 **/
public class Position implements Parcelable, Serializable, Cloneable {

    private static final String TAG = Position.class.getSimpleName();

    /**
     * JSON keys read by the string constructor; toString reuses some of them as labels.
     */
    private static final String TAG_DR = "";
    private static final String TAG_USER = "user";
    private static final String TAG_X = "";
    private static final String TAG_Y = "";
    private static final String TAG_FLOOR = "floor";

    private double mPrecision;
    /**
     * Filled from the user key when parsed from JSON.
     */
    private String mMacAddress;
    private double mX;
    private double mY;
    private String mFloorId;

    /**
     * Cached conversion result; null until getLongAndLat is first called.
     */
    private LngLat mLngLat;

    public Position() {
        init();
    }


    public Position(double x, double y, String floorId) {
        init();
        mX = x;
        mY = y;
        mFloorId = floorId;
    }

    public Position(double x, double y, String floorId, double precision) {
        init();
        mX = x;
        mY = y;
        mFloorId = floorId;
        mPrecision = precision;
    }

    public Position(String strJson) {

        // On empty input init is not run, so the string fields keep the Java default of null and
        // the numbers stay 0.
        if (TextUtils.isEmpty(strJson)) {
            LogUtils.error(TAG, "json is error, init attributes failed");
        } else {
            try {
                init();
                // Only this constructor call can throw here; the opt lookups return the given
                // defaults for missing or mistyped keys, and on a parse failure the values set by
                // init remain.
                JSONObject jsonObject = new JSONObject(strJson);
                mPrecision = jsonObject.optDouble(TAG_DR, 0);
                mMacAddress = jsonObject.optString(TAG_USER, "");
                mX = jsonObject.optDouble(TAG_X, 0);
                mY = jsonObject.optDouble(TAG_Y , 0);
                mFloorId = jsonObject.optString(TAG_FLOOR, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets every field, including the cached coordinates, so each constructor starts from the
     * same empty state.
     */
    private void init() {
        mPrecision = 0;
        mMacAddress = "";
        mFloorId = "";
        mX = 0;
        mY = 0;
        mLngLat = null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other mixes up the values.
     */
    protected Position(Parcel in) {
        mPrecision = in.readDouble();
        mMacAddress = in.readString();
        mFloorId = in.readString();
        mX = in.readDouble();
        mY = in.readDouble();
        mLngLat = in.readParcelable(LngLat.class.getClassLoader());
    }

    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            return new Position(in);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mPrecision);
        dest.writeString(mMacAddress);
        dest.writeString(mFloorId);
        dest.writeDouble(mX);
        dest.writeDouble(mY);
        dest.writeParcelable(mLngLat, flags);
    }

    @Override
    public Position clone() throws CloneNotSupportedException {
        // Object.clone gives a shallow copy, so the clone shares the cached LngLat instance.
        return (Position) super.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(TAG_DR).append(mPrecision).append("\n")
                .append("").append(mMacAddress).append("\n")
                .append(TAG_X).append(mX).append("\n")
                .append(TAG_Y).append(mY).append("\n")
                .append("FloorId：").append(mFloorId);
        return sb.toString();
    }


    public String getFloorId() {
        return mFloorId;
    }

    public LngLat getLongAndLat() {
        // Converted once and cached; later calls return the same object.
        if (mLngLat == null) {
            mLngLat = webMercator2lonLat();
        }
        return mLngLat;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public double getPrecision() {
        return mPrecision;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    public void setFloorId(String floorId) {
        mFloorId = floorId;
    }

    public void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    public void setPrecision(double precision) {
        mPrecision = precision;
    }

    public void setX(double x) {
        mX = x;
    }

    public void setY(double y) {
        mY = y;
    }


    /**
     * Longitude and latitude in degrees, written to a parcel as lng then lat.
     */
    public static class LngLat implements Parcelable, Serializable, Cloneable {

        private double lng;
        private double lat;

        public LngLat(double lng, double lat) {
            this.lng = lng;
            this.lat = lat;
        }

        protected LngLat(Parcel in) {
            lng = in.readDouble();
            lat = in.readDouble();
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

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(lng);
            dest.writeDouble(lat);
        }
    }

    /**
     * Half the equator length of the spherical Web Mercator plane, where x and y span plus or
     * minus this value.
     */
    private static final double earthRadiusInMeters = 20037508.34D;


    /**
     * 利用webMercator坐标计算经纬度
     */
    private LngLat webMercator2lonLat() {
        // Scales x linearly to degrees, e.g. an x of 10018754.17 gives 90 degrees of longitude.
        double lon = ((mX / earthRadiusInMeters) * 180.0);
        double lat = ((mY / earthRadiusInMeters) * 180.0);
        // Inverse Mercator: lat = 180/π·(2·atan(e^(y'·π/180)) − π/2). For y 0 this gives 2·atan(1)
        // − π/2 = 0, so the equator maps to latitude 0.
        lat = 180 / Math.PI * (2 * Math.atan(Math.exp(lat * Math.PI / 180)) - Math.PI / 2);
        return new LngLat(lon, lat);
    }

}
