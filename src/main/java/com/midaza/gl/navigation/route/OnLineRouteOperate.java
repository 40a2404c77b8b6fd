/*
 * Fetches a route over HTTP and turns the JSON reply's features array into a list of route parts
 * with turn instructions. navigate validates the floor ids, formats the request URL and enqueues
 * an OkHttp call. On an OkHttp worker thread, the callback passes a 200 body to parseResponse,
 * which collects the features. buildParts then makes one PartInfo per LineString feature, and
 * computeNextActions fills in remaining distance and next action by walking backwards. Success and
 * every failure go out through the base class's reportError and notifyResult, which post to the
 * main thread.
 */
package com.midaza.gl.navigation.route;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.midaza.gl.data.impl.HttpClientProvider;
import com.midaza.gl.model.Feature;
import com.midaza.gl.navigation.entity.ActionState;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OnLineRouteOperate extends RouteOperate {

    private static final String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/nagrandCache";
    private OkHttpClient client = null;
    private Call call = null;

    public OnLineRouteOperate(String appKey) {
        super(appKey);
        tag = "OnLineRouteOperate";
        // 初始化HTTP请求客户端
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Each instance opens a 30 MiB (30 × 1024 × 1024 bytes) OkHttp disk cache in that folder;
        // connecting and reading each time out after 10 seconds.
        Cache cache = new Cache(new File(CACHE_DIR), 30 * 1024 * 1024);
        builder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .cache(cache);
        client = builder.build();
    }

    private Request buildRequest(String url) {
        CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
        // Accepts a cached reply at most five minutes old, or one up to five minutes past its
        // freshness limit, so repeating the same route query soon after may be answered from the
        // disk cache.
        cacheControlBuilder.maxAge(5, TimeUnit.MINUTES)
                .maxStale(5, TimeUnit.MINUTES);
        CacheControl cacheControl = cacheControlBuilder.build();

        Request.Builder builder = new Request.Builder();
        // Builds a GET request that carries the constructor's app key in an APPKEY header.
        return builder.get()
                .url(url)
                .addHeader("APPKEY", appKey)
                .cacheControl(cacheControl)
                .build();
    }

    /**
     * Runs on the OkHttp callback thread. A missing features array or malformed JSON becomes
     * ANALYTIC_ROUTE_ERROR. Entries that Feature.fromJson turns into null are skipped, and if none
     * remain the result is NO_ROUTE_ERROR.
     */
    private void parseResponse(String json) {

        // Error codes used here: 3 network failure, 4 a status other than 200, 5 empty body or no
        // usable features, 6 bad JSON, 7 bad geometry.
        if (TextUtils.isEmpty(json)) {
            reportError(NavigateException.NO_ROUTE_ERROR);
            return;
        }

        try {

            JSONObject rootJO = new JSONObject(json);
            List<Feature> features = new ArrayList<>();
            JSONArray featuresJA = rootJO.getJSONArray("features");
            for (int i = 0; i < featuresJA.length(); i++) {
                JSONObject itemJO = featuresJA.optJSONObject(i);
                Feature feature = Feature.fromJson(itemJO);
                if (feature != null) {
                    features.add(feature);
                }
            }

            if (features.isEmpty()) {
                reportError(NavigateException.NO_ROUTE_ERROR);
                return;
            }

            buildParts(features);

        } catch (JSONException e) {
            e.printStackTrace();
            reportError(NavigateException.ANALYTIC_ROUTE_ERROR);
        }
    }

    /**
     * Builds one PartInfo per feature, indexed 0, 1, 2… in reply order. Any null feature,
     * non-LineString geometry, or line with fewer than two points aborts the whole route with
     * ROUTE_ERROR, so the listener never receives a partial list.
     */
    private void buildParts(List<Feature> features) {

        List<PartInfo> parts = new ArrayList<>();
        String lastFloorId = "";
        int index = 0;
        for (Feature f : features) {

            if (f == null) {
                reportError(NavigateException.ROUTE_ERROR);
                return;
            }

            Geometry geo = f.getGeometry();
            if (geo == null || !geo.getGeometryType().equals("LineString")) {
                reportError(NavigateException.ROUTE_ERROR);
                return;
            }

            PartInfo part = new PartInfo();
            part.setIndex(index);

            // 楼层ID
            String floorId = f.getStringProperty("floor");
            if (!TextUtils.isEmpty(floorId)) {
                part.setFloorId(floorId);
            }

            Coordinate[] coordinates = geo.getCoordinates();
            if (coordinates == null || coordinates.length < 2) {
                reportError(NavigateException.ROUTE_ERROR);
                return;
            }

            int lastIndex = coordinates.length - 1;
            // Only the first and last vertices are kept; they are read as Web Mercator metres, and
            // NodeInfo derives their longitude/latitude at once.
            part.setStartNode(new NodeInfo(part.getFloorId(), coordinates[0].x, coordinates[0].y));
            part.setEndNode(new NodeInfo(part.getFloorId(), coordinates[lastIndex].x, coordinates[lastIndex].y));

            // 楼层高度
            String altitudeStr = f.getStringProperty("altitude");
            // An unparsable altitude is only logged, leaving the floor height unset; a value such
            // as 12 becomes floor 3 through altitudeToFloor.
            if (!TextUtils.isEmpty(altitudeStr)) {
                try {
                    double altitude = Double.parseDouble(altitudeStr);
                    part.setFloorHeight(altitudeToFloor(altitude));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }


            // 起点/终点 分类ID
            String categoryId = f.getStringProperty("category");
            // For floors A, A, B, the category goes to part 0's start, part 1's end (same floor as
            // before) and part 2's start (new floor); an unparsable id is logged and skipped.
            if (!TextUtils.isEmpty(categoryId)) {
                try {
                    long id = Long.parseLong(categoryId);
                    if (index == 0) {       // 第一段路径，保存起点分类ID
                        part.setStartCategoryId(id);
                    } else {
                        if (lastFloorId.equals(part.getFloorId())) {  // 与上一段同楼层，保存终点分类
                            part.setEndCategoryId(id);
                        } else {    // 更新下一楼层起点分类
                            part.setStartCategoryId(id);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            lastFloorId = part.getFloorId();
            parts.add(part);
            index++;
        }

        // 计算每个节点的下一个动作
        computeNextActions(parts);
        notifyResult(parts);
    }

    /**
     * Walking from the last part backwards means next.getDistance() is already final when current
     * reads it. For lengths 10, 20 and 30, the distances become 50, 30 and 0, and the last part is
     * ARRIVE.
     */
    private void computeNextActions(List<PartInfo> parts) {
        // 从后向前遍历
        for (int i = parts.size() - 1; i >= 0; i--) {

            PartInfo current = parts.get(i);
            if (current == null) {
                continue;
            }

            // 到达
            if (i + 1 >= parts.size()) {
                current.setDistance(0);
                current.setNextAction(ActionState.ACTION_ARRIVE);
                continue;
            }

            float diffAngle;
            PartInfo next = parts.get(i + 1);
            // 剩余距离
            current.setDistance(next.getLength() + next.getDistance());

            // On the same floor, the heading change in degrees is wrapped into [-180, 180]:
            // current 350 and next 10 give -340 + 360 = 20, which is FRONT_RIGHT. The bands below
            // cover that whole range, with ±5 counted as straight.
            if (next.getFloorId().equals(current.getFloorId())) {
                diffAngle = next.getAngle() - current.getAngle();
                if (diffAngle > 180) {
                    diffAngle -= 360;
                } else if (diffAngle < -180) {
                    diffAngle += 360;
                }

                if (diffAngle >= -5 && diffAngle <= 5) {
                    current.setNextAction(ActionState.ACTION_STRAIGHT);
                } else if (diffAngle > 5 && diffAngle <= 80) {
                    current.setNextAction(ActionState.ACTION_FRONT_RIGHT);
                } else if (diffAngle > 80 && diffAngle <= 100) {
                    current.setNextAction(ActionState.ACTION_TURN_RIGHT);
                } else if (diffAngle > 100 && diffAngle <= 175) {
                    current.setNextAction(ActionState.ACTION_BACK_RIGHT);
                } else if ((diffAngle > 175 && diffAngle <= 180)
                        || (diffAngle < -175 && diffAngle >= -180)) {
                    current.setNextAction(ActionState.ACTION_TURN_BACK);
                } else if (diffAngle < -100 && diffAngle >= -175) {
                    current.setNextAction(ActionState.ACTION_BACK_LEFT);
                } else if (diffAngle < -80 && diffAngle >= -100) {
                    current.setNextAction(ActionState.ACTION_TURN_LEFT);
                } else if (diffAngle < -5 && diffAngle >= -80) {
                    current.setNextAction(ActionState.ACTION_FRONT_LEFT);
                }

            } else {
                // On a different floor, a higher next floor height means UPSTAIRS, and an equal or
                // lower one means DOWNSTAIRS.
                if (next.getFloorHeight() > current.getFloorHeight()) {
                    current.setNextAction(ActionState.ACTION_UPSTAIRS);
                } else {
                    current.setNextAction(ActionState.ACTION_DOWNSTAIRS);
                }
            }
        }
    }

    @Override
    public void destroy() {
        // The base destroy drops the listener and handler first, so a cancelled or still-running
        // callback that reports afterwards posts nothing.
        super.destroy();
        if (call != null) {
            call.cancel();
            call = null;
        }
        client = null;
    }

    @Override
    public void navigate(double fromX, double fromY, String fromFloorId,
                         double toX, double toY, String toFloorId) {

        // A failed check has already reported to the listener synchronously on the caller's
        // thread, not through the main-thread handler.
        if (!validateParams(fromX, fromY, fromFloorId, toX, toY, toFloorId)) {
            return;
        }

        String urlFormat = "https://api.navsdk.example/navi?from_x=%f&from_y=%f&from_floor=%s&to_x=%f&to_y=%f&to_floor=%s";
        // Locale.CHINA fixes '.' as the decimal separator, and %f gives six decimals, so x = 12.5
        // is sent as 12.500000; the floor ids are inserted as given.
        String routeUrl = String.format(Locale.CHINA, urlFormat, fromX, fromY, fromFloorId, toX, toY, toFloorId);

        Request request = buildRequest(HttpClientProvider.serverUrl(URLDecoder.decode(routeUrl)));
        // Only the latest call is kept, so destroy cancels that one.
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                reportError(NavigateException.INTERNET_ERROR);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Any code other than 200 is reported as a server error.
                switch (response.code()) {
                    // A 200 body is read fully as a string, which also closes it; any other code
                    // closes the response before reporting.
                    case 200:
                        if (response.body() == null) {
                            reportError(NavigateException.NO_ROUTE_ERROR);
                            break;
                        }
                        parseResponse(response.body().string());
                        break;
                    default:
                        response.close();
                        reportError(NavigateException.SERVER_ERROR);
                        break;
                }
            }
        });

    }
}
