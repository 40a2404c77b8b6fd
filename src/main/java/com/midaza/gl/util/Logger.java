/*
 * Static logging entry points; the one-argument forms forward to the tagged forms with a null tag.
 */
package com.midaza.gl.util;

@SuppressWarnings("unused")
public class Logger {

    public static void info(String msg) {
        info(null, msg);
    }

    public static void info(String tag, String msg) {
    }

    public static void error(String msg) {
        error(null, msg);
    }

    public static void error(String tag, String msg) {
    }

    public static void debug(String tag, String msg) {
    }
}
