/*
 * Searches points of interest in a building by keyword. It POSTs a JSON body to the search
 * service, parses the returned JSON array into Feature objects, and delivers the list or a failure
 * to the caller's CallBack on the main thread. Every call is recorded in calls so that cancel can
 * abort pending requests and drop results that are queued but not yet delivered. Any HTTP or
 * parsing problem inside a response is reported as serviceBodyNull, and a transport failure passes
 * its IOException through.
 */
package com.midaza.gl.data.impl;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.midaza.gl.MapEngine;
import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.IPoiSearcher;
import com.midaza.gl.exception.DataException;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.model.Feature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlinePoiSearcher implements IPoiSearcher {


    /**
     * Holds each call that searchPoi starts so cancel can reach it; entries are never removed, so
     * cancel also visits calls that have finished.
     */
    private ArrayList<Call> calls = new ArrayList<>();
    private OkHttpClient client;
    private Handler handler;


    public OnlinePoiSearcher() {
        client = HttpClientProvider.getClient();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Key by key: shape is read as GeoJSON into the geometry, categoryId is stored only as the
     * property categoryid, featureId becomes the id, and every other key is copied unchanged. flId
     * is additionally copied as planar_graph. For example,
     * {"featureId":"f1","flId":"F2","name":"Gate"} gives id f1 and the properties flId=F2,
     * planar_graph=F2 and name=Gate.
     */
    private Feature parseFeature(JSONObject jsonObject) throws Exception {
        Feature feature = new Feature();
        Iterator<String> it = jsonObject.keys();
        HashMap<String, Object> properties = new HashMap<>();
        while (it.hasNext()) {
            String key = it.next();
            if (StringUtils.isEqual("shape", key)) {
                String shape = jsonObject.getString(key);
                feature.setGeometry(MapEngine.GEO_JSON_READER.read(shape));
            } else if (StringUtils.isEqual("categoryId", key)) {
                properties.put("categoryid", jsonObject.getString(key));
            } else if (StringUtils.isEqual("featureId", key)) {
                feature.setId(jsonObject.getString(key));
            } else {
                if (StringUtils.isEqual("flId", key)) {
                    properties.put("planar_graph", jsonObject.getString(key));
                }
                Object value = jsonObject.get(key);
                properties.put(key, value);
            }
        }
        feature.setProperties(properties);
        return feature;
    }

    /**
     * An empty string throws, which the caller reports as a failure, and "[]" yields an empty list
     * that is delivered as a success. An element whose fields fail to parse is skipped, so a
     * 3-element array with one bad shape gives 2 features. An element that is not an object throws
     * from getJSONObject outside the inner try and fails the whole parse.
     */
    private List<Feature> parseFeatures(String jsonString) throws Exception {
        if (StringUtils.isEmpty(jsonString)) {
            throw new NullPointerException("json is null .");
        }
        ArrayList<Feature> features = new ArrayList<>();
        JSONArray jsonArray = new JSONArray(jsonString);
        JSONObject jsonObject;
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonObject = jsonArray.getJSONObject(i);
            try {
                Feature feature = parseFeature(jsonObject);
                features.add(feature);
            } catch (Exception e) {
            }
        }
        return features;
    }

    @Override
    public void cancel() {
        // Pending main-thread posts are removed first, so a result already queued is not delivered
        // after cancel returns.
        handler.removeCallbacksAndMessages(null);
        for (Call c : calls) {
            if (!c.isCanceled()) {
                c.cancel();
            }
        }
    }

    @Override
    public void searchPoi(String bdId, String keyword, final CallBack<List<Feature>> callback) {
        // quote() escapes the values so they cannot break out of the JSON strings
        String json = String.format("{\"bdId\":%s,\"keyword\":%s}", JSONObject.quote(bdId), JSONObject.quote(keyword));
        Call call = client.newCall(RequestFactory.buildPostRequest("https://search.mapservice.example/poi", RequestFactory.createJsonBody(json)));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                System.out.println(1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                final List<Feature> features;
                try {
                    // Only a 200 with a body is parsed; any other reply is closed and fails with
                    // serviceBodyNull through the catch below.
                    if (200 == response.code() && response.body() != null) {
                        String responseStr = response.body().string();
                        if (StringUtils.isEmpty(responseStr)) {
                            throw DataException.serviceBodyNull();
                        } else {
                            features = parseFeatures(responseStr);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResponse(features);
                                }
                            });
                        }
                    } else {
                        response.close();
                        throw DataException.serviceBodyNull();
                    }
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(DataException.serviceBodyNull());
                        }
                    });
                }
            }
        });
        // Added after enqueue, from the caller's thread; OkHttp's callbacks never touch this list.
        calls.add(call);
    }
}
