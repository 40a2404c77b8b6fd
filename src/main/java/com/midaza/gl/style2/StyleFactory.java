/*
 * Single entry point for building a StyleProvider from a style file path; it returns a
 * StyleManager that loads the file at once.
 */
package com.midaza.gl.style2;

import android.content.Context;

public final class StyleFactory {

    public static StyleProvider create(Context context, String path) {
        return new StyleManager(context, path);
    }
}
