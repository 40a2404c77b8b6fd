/*
 * Closes a Closeable, does nothing for null and discards any IOException, though unchecked
 * exceptions still propagate.
 */
package com.midaza.gl.util;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtils {

    private CloseUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
