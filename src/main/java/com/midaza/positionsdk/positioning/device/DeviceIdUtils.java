/*
 * Derives a device id string from the Android ID and the build serial, and falls back to a random
 * UUID kept in shared preferences, which later calls reuse.
 */
package com.midaza.positionsdk.positioning.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备唯一标识码
 */
public class DeviceIdUtils {
    private static SharedPreferences prefs;

    private static SharedPreferences.Editor prefsEditor;

    public static String getDeviceId(Context context) {
        String tmDevice, androidId;
        String m_szDevIDShort;
        tmDevice = null;

        // tmDevice is null at this point, so this block runs on every call.
        if (TextUtils.isEmpty(tmDevice) || tmDevice.equals("000000000000000") || tmDevice.startsWith("[B@"))
        {
            m_szDevIDShort = Build.SERIAL;

            androidId = Settings.System.getString(context.getContentResolver(),
                    Settings.System.ANDROID_ID);

            // Each hash is a signed int widened to 64 bits. A hash of 1 gives most-significant
            // bits 0x1, printed as 00000000-0000-0001 before the low half.
            UUID deviceUuid = new UUID(androidId.hashCode(), m_szDevIDShort.hashCode());
            tmDevice = deviceUuid.toString();

            // fall back to a stored random id when the android id is unusable
            if (TextUtils.isEmpty(tmDevice) || androidId.equals("9774d56d682e549c"))

            {
                if (prefs == null)
                    prefs = context.getSharedPreferences("sdk_uuid", Context.MODE_PRIVATE);

                if (prefsEditor == null)
                    prefsEditor = prefs.edit();

                // The first fallback call stores a new random id and sets the flag; later calls
                // read that stored id back.
                if (prefs.getBoolean("hasGetDeviceId", false)) {
                    tmDevice = prefs.getString("deviceId", "00000000-5d1e-a3e3-ffff-ffff8ce78d75");
                } else {
                    tmDevice = UUID.randomUUID().toString();
                    prefsEditor.putBoolean("hasGetDeviceId", true);
                    prefsEditor.putString("deviceId", tmDevice);
                    prefsEditor.apply();
                }

            }

        }
        return tmDevice;
    }
}
