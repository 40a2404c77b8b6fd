package com.midaza.gl.data;

import com.midaza.gl.model.Feature;

import java.util.List;

/**
 * Keyword search over a building's features.
 */
public interface IPoiSearcher {

    void searchPoi(String bdId, String keyword, CallBack<List<Feature>> callback);

    void cancel();
}
