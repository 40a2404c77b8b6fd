package com.midaza.gl.plugin;

import android.content.Context;

/**
 * 构建位图加载引擎的工厂。
 */
public interface IBitmapLoaderProvider {
    /**
     * 创建位图的加载引擎。
     *
     * @param context 上下文
     * @return 加载引擎
     */
    IBitmapLoader createBitmapLoader(Context context);
}
