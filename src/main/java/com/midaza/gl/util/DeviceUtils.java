package com.midaza.gl.util;

import android.os.Build;

public class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Emulators offer no multisampled EGL configs, so they take the plain default config.
     */
    public static boolean useDefaultEglConfig() {
        return Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }
}
