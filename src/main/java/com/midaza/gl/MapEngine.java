/*
 * Static entry point holding process-wide map settings: an app key, named style providers, one
 * in-memory data source cache, and a replaceable factory for bitmap loaders. start must be called
 * before createDataSource, which throws while the key is empty. start also loads style.json under
 * the default style name, and a style loaded under an existing name replaces the earlier one.
 */
package com.midaza.gl;

import android.content.Context;
import android.util.Log;

import com.midaza.gl.data.GeoJsonReader;
import com.midaza.gl.data.IDataSource;
import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.IDataSourceFactory;
import com.midaza.gl.data.impl.MemoryDataSourceCache;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.plugin.IBitmapLoaderProvider;
import com.midaza.gl.plugin.loader.GlideBitmapLoader;
import com.midaza.gl.style2.StyleFactory;
import com.midaza.gl.style2.StyleProvider;
import com.midaza.gl.util.StringUtils;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.HashMap;

public final class MapEngine {

    public static final String VERSION = "v4.0.5";
    public static final int ANIMATION_DURATION = 300;
    public static final float MAXIMUM_SKEW_ANGLE = 60;
    public static final float MINIMUM_SKEW_ANGLE = 0;

    public static final double MAXIMUM_ZOOM_LEVEL = 12.0;
    public static final double MINIMUM_ZOOM_LEVEL = 0.3;

    public static final float DEFAULT_MAP_LIMIT_RATIO = 0.667f;
    public static final float DEFAULT_TEXT_SCALE = 2.0f;
    public static final String DEFAULT_STYLE_NAME = "default";

    /**
     * Integer division gives 16, not 16.67.
     */
    public static final int ANIMATION_FPS = 1000 / 60;

    public static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

    public static final GeoJsonReader GEO_JSON_READER = new GeoJsonReader();

    /**
     * One cache is shared by every data source made through createDataSource, so clearMemoryCache
     * empties it for all of them.
     */
    private static final IDataSourceCache dataSourceCache = new MemoryDataSourceCache();

    private static HashMap<String, StyleProvider> styleManagers = new HashMap<>();

    /**
     * Each call builds a new Glide loader. The field is volatile so that a provider swapped on one
     * thread is seen by the others.
     */
    private static volatile IBitmapLoaderProvider bitmapLoaderProvider = new IBitmapLoaderProvider() {
        @Override
        public IBitmapLoader createBitmapLoader(Context context) {
            return new GlideBitmapLoader(context);
        }
    };

    private static volatile String appKey = null;

    private MapEngine() {

    }

    public static String appKey(){
        return appKey;
    }

    public static void clearMemoryCache() {
        dataSourceCache.clear();
    }

    public static IBitmapLoader createBitmapLoader(Context context) {
        return bitmapLoaderProvider.createBitmapLoader(context);
    }

    public static IDataSource createDataSource() {
        // Both a null key and an empty key are rejected.
        if (StringUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("AppKey is null.Please Try call MapEngine.start(context,appKey)");
        }
        return IDataSourceFactory.createDataSource(appKey, dataSourceCache);
    }

    public static StyleProvider getStyleManager(String name) {
        // Returns null for a name that was never loaded or whose load failed.
        return styleManagers.get(name);
    }

    public static void loadStyle(Context context, String name, String style) {
        // A failure is only logged; put never runs, so an entry already under that name stays.
        try{
            styleManagers.put(name, StyleFactory.create(context,style));
        }catch (Exception e){
            Log.e("MapEngine", "Could not load style " + name + ". Checkout the file is exists And available.");
        }
    }

    public static void resetBitmapLoader() {
        bitmapLoaderProvider = new IBitmapLoaderProvider() {
            @Override
            public IBitmapLoader createBitmapLoader(Context context) {
                return new GlideBitmapLoader(context);
            }
        };
    }

    public static void setBitmapLoaderProvider(IBitmapLoaderProvider newBitmapLoaderProvider) {
        // Null is rejected with an exception and the current provider is kept.
        if(newBitmapLoaderProvider != null){
            bitmapLoaderProvider = newBitmapLoaderProvider;
        }else{
            throw new NullPointerException("iBitmapLoaderProvider could not null.");
        }
    }

    public static void start(Context context, String appKey){
        // The key is stored first, so a failed style load still leaves data sources usable.
        MapEngine.appKey = appKey;
        loadStyle(context,MapEngine.DEFAULT_STYLE_NAME,"style.json");
    }
}
