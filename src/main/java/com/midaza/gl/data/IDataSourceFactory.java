/*
 * Creates the network data source and the online POI searcher; each call builds a new instance.
 */
package com.midaza.gl.data;

import com.midaza.gl.data.impl.NetworkDataSource;
import com.midaza.gl.data.impl.OnlinePoiSearcher;

public interface IDataSourceFactory {

    static IDataSource createDataSource(String appKey, IDataSourceCache cache) {
        return new NetworkDataSource(appKey, cache);
    }

    static IPoiSearcher createPoiSearcher() {
        return new OnlinePoiSearcher();
    }
}
