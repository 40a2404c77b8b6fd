/*
 * Turns a list of scanned beacons into the JSON body sent to the position server: a ble array with
 * one object per beacon, then userid, the motion flag and two fixed fields. It returns null when
 * no device id is found or when building the JSON throws.
 */
package com.midaza.positionsdk.positioning.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.midaza.positionsdk.positioning.scan.beacon.Beacon;
import com.midaza.positionsdk.positioning.scan.motion.MotionSensor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装定位请求json数据的工具类
 */

public class PositionJsonBuilder {
    public static final String TAG = PositionJsonBuilder.class.getSimpleName();

    /**
     * 创建JSON请求数据包
     *
     * @return json数据
     */
    public static String buildJsonString(List<Beacon> beaconList, Context cxt) {
        String msgStr = null;
        try {
            JSONObject dataJson = new JSONObject();
            JSONArray bleArray = new JSONArray();
            JSONObject beaconJson;
            for (int i = 0; i < beaconList.size(); i++) {
                beaconJson = new JSONObject();
                // The mac field carries major and minor joined by a colon; for example, major 100
                // and minor 7 give 100:7.
                beaconJson.put("mac", beaconList.get(i).getMajor() + ":" + beaconList.get(i).getMinor());
                beaconJson.put("rssi", beaconList.get(i).getRssi());
                beaconJson.put("txpower", beaconList.get(i).getMeasuredPower());
                bleArray.put(beaconJson);
            }
            // An empty beacon list still yields an empty ble array.
            dataJson.put("ble", bleArray);

            // The device id from DeviceIdUtils; the message is not sent without it.
            String deviceId = DeviceIdUtils.getDeviceId(cxt);
            if (TextUtils.isEmpty(deviceId)) {
                Log.d(TAG, "getJsonString: mac地址获取不到");
                return null;
            }
            dataJson.put("userid", deviceId);

            // Sent as 1 or 0, from the current state of the MotionSensor singleton.
            dataJson.put("move", MotionSensor.getInstance().isMove() ? 1 : 0);
            dataJson.put("rsp", 1);
            dataJson.put("sys", 0);
            msgStr = dataJson.toString(); //构建完整的JSON文本字符串
            Log.d(TAG, "getJsonString: " + msgStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msgStr;
    }
}
