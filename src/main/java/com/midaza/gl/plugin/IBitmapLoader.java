package com.midaza.gl.plugin;

import android.graphics.Bitmap;

import com.midaza.gl.cache.TextOption;

/**
 * 位图加载抽象接口。
 * 加载接口需要加载位图图片本身，以及图标和文本的融合绘制图片。
 */
public interface IBitmapLoader {
    /**
     * 暂停加载。
     */
    void onPause();

    /**
     * 恢复，可以使用加载引擎了。
     */
    void onResume();

    /**
     * 资源销毁。
     */
    void onDestroy();

    /**
     * 清除缓存。
     */
    void cancelAll();

    /**
     * 内存不足。
     */
    void onLowMemory();

    /**
     * 使用asset或sdcard 的资源加载位图。
     *
     * @param path 路径：对于assets，path = xx.png或者folder/xx.png，即省略assets;对于sdcard，path=fullPath，绝对路径即可
     * @param c    加载回调。
     */
    void loadWithPath(String path, CallBack c);

    /**
     * 使用drawable资源加载位图。
     *
     * @param id drawable资源id
     * @param c  加载回调。
     */
    void loadWithResource(int id, CallBack c);

    /**
     * 使用icon+text的融合图片加载中心文本位图。
     *
     * @param textOption  融合绘制icon+text的参数。
     * @param path        asset或者网络资源的路径。
     * @param isFromAsset 背景文件是否来自于asset。
     * @param bitmapWidth 加载位图的宽
     * @param bitmapHeight 加载位图的高
     * @param c           加载回调。
     */
    void loadIconText(TextOption textOption,String path, boolean isFromAsset, int bitmapWidth,int bitmapHeight, CallBack c);

    /**
     * 从缓存文件路径中加载icon+text的位图文件。
     *
     * @param textOption  融合绘制icon+text的参数。
     * @param path        asset或者网络资源的路径。
     * @param isFromAsset 背景文件是否来自于asset。
     * @param bitmapWidth 加载位图的宽
     * @param bitmapHeight 加载位图的高
     * @param c           加载回调。
     */
    void loadIconTextFromFile(TextOption textOption,String path, boolean isFromAsset, int bitmapWidth,int bitmapHeight, CallBack c);

    /**
     * 使用网络图片地址加载位图。
     *
     * @param url          网络资源url。
     * @param width  目标width
     * @param height 目标height
     * @param c            加载回调
     */
    void loadWithUrl(String url, int width, int height, CallBack c);

    /**
     * 使用文本信息加载位图。
     *
     * @param textOption 文本信息的画笔参数。
     * @param c          加载回调。
     */
    void loadWithText(TextOption textOption, CallBack c);

    /**
     * 加载位图的回调，通过回调获得位图的引用。
     */
    interface CallBack {
        /**
         * Called once per successful load; GlideBitmapLoader calls it on the main thread for Glide
         * loads and on its own load thread for text loads.
         */
        void onLoadSuccess(Bitmap bitmap);
        /**
         * Receives an IllegalArgumentException carrying the failed path, url or resource id when
         * Glide reports a failure.
         */
        void onLoadError(Exception e);
    }


}
