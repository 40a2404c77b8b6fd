/*
 * Fetches floor lists by building or map, and planar graphs by floor, from the map web service,
 * checking the injected cache first. A cache hit or a parsed network result is handed to the
 * caller's CallBack on the main thread through mainHandler. A successful network result is then
 * stored in the cache from the OkHttp worker thread. Each enqueued call is tracked in activeCalls
 * from creation until its OkHttp callback runs, so cancelAll can abort those still pending.
 * Requests use the shared OkHttp client and carry the app key as a header, and a 401, an empty
 * reply or an unparsable reply becomes a DataException failure.
 */
package com.midaza.gl.data.impl;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.exception.DataException;
import com.midaza.gl.util.StringUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkDataSource extends BaseDataSource {

    /**
     * Taken from the powerKey argument and sent as the APPKEY header on every GET this class
     * builds.
     */
    private final String appKey;
    private final Handler mainHandler;
    /**
     * Never null after construction, because a null argument is replaced by an
     * EmptyDataSourceCache, so lookups below run without null checks.
     */
    private IDataSourceCache dataCache;
    private OkHttpClient client;
    /**
     * Holds calls in flight so cancelAll can abort them. OkHttp callbacks remove entries from a
     * worker thread while add and cancelAll run on the caller's thread, so the list is a
     * copy-on-write one that cancelAll walks as a snapshot.
     */
    private CopyOnWriteArrayList<Call> activeCalls = new CopyOnWriteArrayList<>();

    public NetworkDataSource(String powerKey, IDataSourceCache dataCache) {
        super();
        this.appKey = powerKey;
        this.dataCache = dataCache == null ? new EmptyDataSourceCache() : dataCache;
        client = HttpClientProvider.getClient();
        // Bound to the main looper, so CallBacks run on the UI thread whatever thread started the
        // request.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Every outcome goes through here, including argument errors found synchronously, so a
     * CallBack never runs inside the request method itself.
     */
    private void postToMain(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * 取消所有未完成请求
     */
    @Override
    public void cancelAll() {
        for (Call c : activeCalls) {
            if (!c.isCanceled()) {
                c.cancel();
            }
        }
        activeCalls.clear();
        // Drops results already posted but not yet run, so their CallBacks never fire; a failure
        // that OkHttp reports for a canceled call after this point is still posted and delivered.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void clearCache() {
        // Empties OkHttp's on-disk HTTP cache first and swallows any exception from it, so the
        // app-level cache below is still cleared.
        if(client != null) {
            try {
                client.cache().evictAll();
            } catch (Exception e) {
            }
        }
        dataCache.clear();
    }

    @Override
    public void requestFloorWithBuilding(final String buildingId, final CallBack<List<FloorDataModel>> callBack) {
        // An empty id fails through the main handler rather than by throwing, so callers see the
        // same asynchronous path as for a network error.
        if (StringUtils.isEmpty(buildingId)) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(new IllegalArgumentException("buildingId error"));
                }
            });
            return;
        }
        // A non-null list counts as a hit and skips the network entirely; with the
        // EmptyDataSourceCache this branch is never taken.
        List<FloorDataModel> cache = dataCache.loadFloorDataWithBuilding(buildingId);
        if (cache != null) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onResponse(cache);
                }
            });
            // The hit is written back under the same key after the CallBack has been posted.
            dataCache.putFloorDataWithBuilding(buildingId, cache);
        } else {
            // The whole URL is percent-decoded after the id is inserted, so escapes in the id
            // become their characters and a plus sign becomes a space; for example, id B+1 yields
            // the path /floor/bybuilding/B 1.
            String url = URLDecoder.decode(String.format("https://api.mapservice.example/floor/bybuilding/%s?coordinateType=2",
                    buildingId));
            // RequestFactory applies the server override and a 12-hour cache policy, so OkHttp's
            // disk cache may answer before the network does.
            final Call call = client.newCall(RequestFactory.buildGetRequestWithAppKey(url, appKey));
            // Registered before enqueue, so a cancelAll that runs while the call is still queued
            // can reach it.
            activeCalls.add(call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                    // Removal comes first in each callback, so a finished call is not canceled
                    // again by a later cancelAll.
                    activeCalls.remove(call);
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(e);
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    final List<FloorDataModel> floors;
                    activeCalls.remove(call);
                    // A 401 is reported as an app-key error, and the body is closed unread.
                    if (401 == response.code()) {
                        response.close();
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.appKeyError());
                            }
                        });
                        return;
                    }
                    // Any exception here, whether from a null body, a read error or a parse error,
                    // becomes serviceBodyNull, so the caller never sees the underlying cause.
                    try {
                        String body = response.body().string();
                        floors = DataParser.parseFloorData(DataFormatConstants.NagrandDataFormatConstants, body);
                        // An empty list is treated like no data: the CallBack fails and nothing is
                        // cached.
                        if (floors != null && floors.size() != 0) {
                            postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onResponse(floors);
                                }
                            });

                            // Caching runs on the OkHttp worker thread and may finish before or
                            // after the posted CallBack runs.
                            dataCache.putFloorDataWithBuilding(buildingId, floors);
                        } else {
                            postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onFailure(DataException.serviceBodyNull());
                                }
                            });
                        }
                    } catch (Exception e) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.serviceBodyNull());
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void requestFloorWithMap(final String mapId, final CallBack<List<FloorDataModel>> callBack) {
        // Same flow as the building request, keyed by map id through the map-specific cache
        // methods.
        List<FloorDataModel> cache = dataCache.loadFloorDataWithMap(mapId);
        if (cache != null) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onResponse(cache);
                }
            });
            dataCache.putFloorDataWithMap(mapId, cache);
        } else {
            // Decoded the same way as the building URL, so escapes in mapId are resolved before
            // the request is built.
            String url = URLDecoder.decode(String.format("https://api.mapservice.example/floor/bymap/%s?coordinateType=2", mapId));
            final Call call = client.newCall(RequestFactory.buildGetRequestWithAppKey(url, appKey));
            activeCalls.add(call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                    activeCalls.remove(call);
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(e);
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    final List<FloorDataModel> floors;
                    activeCalls.remove(call);
                    if (401 == response.code()) {
                        response.close();
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.appKeyError());
                            }
                        });
                        return;
                    }

                    // A missing body is checked before reading and an empty string after reading;
                    // both report serviceBodyNull.
                    if(response.body() ==null){
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.serviceBodyNull());
                            }
                        });
                        return;
                    }

                    String body = response.body().string();

                    if (StringUtils.isEmpty(body)) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.serviceBodyNull());
                            }
                        });
                    } else {
                        // The parser gives null for a body that is not a floor list (an error page);
                        // a null or empty result counts as a failure and is not cached.
                        floors = DataParser.parseFloorData(DataFormatConstants.NagrandDataFormatConstants, body);
                        if (floors != null && floors.size() != 0) {
                            postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onResponse(floors);
                                }
                            });

                            dataCache.putFloorDataWithMap(mapId, floors);
                        } else {
                            postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onFailure(DataException.serviceBodyNull());
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public void requestPlanarGraph(final String floorId, final CallBack<PlanarGraph> callBack) {
        if (StringUtils.isEmpty(floorId)) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(new IllegalArgumentException("floorId error"));
                }
            });
            return;
        } else if (dataCache.loadPlanarGraph(floorId) != null) {
            final PlanarGraph planarGraph = dataCache.loadPlanarGraph(floorId);
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onResponse(planarGraph);
                }
            });
            dataCache.putPlanarGraph(floorId, planarGraph);
        } else {
            // Unlike the floor URLs, this one is not percent-decoded, so floorId is used as given.
            String url = String.format("https://api.mapservice.example/geojson/%s?coordinateType=2", floorId);
            final Call call = client.newCall(RequestFactory.buildGetRequestWithAppKey(url, appKey));
            activeCalls.add(call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                    activeCalls.remove(call);
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(e);
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    final PlanarGraph planarGraph;
                    activeCalls.remove(call);
                    if (401 == response.code()) {
                        response.close();
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.appKeyError());
                            }
                        });
                        return;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(DataException.serviceBodyNull());
                            }
                        });
                    }else {
                        String jsonStr = body.string();
                        if (StringUtils.isEmpty(jsonStr)) {
                            postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onFailure(DataException.serviceBodyNull());
                                }
                            });
                        } else {
                            // A null parse result is reported as dataFormatError rather than
                            // serviceBodyNull, so callers can tell a malformed graph from an empty
                            // reply.
                            planarGraph = DataParser.parsePlanarGraph(floorId, jsonStr);
                            if (planarGraph != null) {
                                postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callBack.onResponse(planarGraph);
                                    }
                                });
                                dataCache.putPlanarGraph(floorId, planarGraph);
                            } else {
                                postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callBack.onFailure(DataException.dataFormatError());
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }
}
