/*
 * STAND-IN, not part of the SDK: a small local replacement for the map data server
 * (api.mapservice.example) and the POI search server (search.mapservice.example), which do not
 * exist. Plain JDK HTTP server, one handler per path, answering from the data files in
 * stubs/data (read from the file system, relative to the project root):
 *   appkeys.txt          the app keys accepted in the APPKEY header, one a line
 *   floors.json          every floor: a JSON array of objects with FloorDataModel's field names
 *   geojson/{floorId}.json  a floor's planar graph: {"frame": FeatureCollection, "area": ..., "facility": ...}
 * Point the SDK at it with the system property midaza.server=http://127.0.0.1:PORT.
 */
package com.midaza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class MapDataServer {

    static final File DATA_DIR = new File("stubs/data");

    private MapDataServer() {
    }

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free port (see getAddress().getPort()).
     * Stop it with stop(0).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/floor/bybuilding/", new FloorHandler("buildingId"));
        server.createContext("/floor/bymap/", new FloorHandler("mapId"));
        server.createContext("/geojson/", new GeoJsonHandler());
        server.createContext("/poi", new PoiHandler());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Map data server on http://127.0.0.1:" + server.getAddress().getPort()
                + ", data in " + DATA_DIR.getAbsolutePath());
    }

    /** GET /floor/bybuilding/{id} and GET /floor/bymap/{id}: the floors whose field matches, in file order. */
    static final class FloorHandler implements HttpHandler {
        private final String field;

        FloorHandler(String field) {
            this.field = field;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!checkGet(exchange)) {
                return;
            }
            JSONArray floors = floorsWhere(field, lastSegment(exchange));
            if (floors.length() == 0) {
                send(exchange, 404, null);
            } else {
                send(exchange, 200, floors.toString());
            }
        }
    }

    /** GET /geojson/{floorId}: the floor's planar graph. */
    static final class GeoJsonHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!checkGet(exchange)) {
                return;
            }
            File file = planarGraphFile(lastSegment(exchange));
            if (file == null) {
                send(exchange, 404, null);
            } else {
                send(exchange, 200, read(file));
            }
        }
    }

    /**
     * POST /poi {"bdId", "keyword"}: the features of the building's floors whose display contains
     * the keyword (ignoring case), as the array OnlinePoiSearcher reads: "featureId", "flId",
     * "categoryId", "shape" (the GeoJSON geometry) and the other properties as they are.
     */
    static final class PoiHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, null);
                return;
            }
            JSONArray hits = new JSONArray();
            try {
                JSONObject query = new JSONObject(readBody(exchange));
                JSONArray floors = floorsWhere("buildingId", query.getString("bdId"));
                if (floors.length() == 0) {
                    send(exchange, 404, null);
                    return;
                }
                String keyword = query.getString("keyword").toLowerCase(Locale.ROOT);
                for (int i = 0; i < floors.length(); i++) {
                    String floorId = floors.getJSONObject(i).getString("floorId");
                    File file = planarGraphFile(floorId);
                    if (file != null) {
                        search(new JSONObject(read(file)), floorId, keyword, hits);
                    }
                }
            } catch (JSONException e) {
                send(exchange, 400, null);
                return;
            }
            send(exchange, 200, hits.toString());
        }

        private static void search(JSONObject graph, String floorId, String keyword, JSONArray hits) throws JSONException {
            Iterator<String> layers = graph.keys();
            while (layers.hasNext()) {
                JSONArray features = graph.getJSONObject(layers.next()).getJSONArray("features");
                for (int i = 0; i < features.length(); i++) {
                    JSONObject feature = features.getJSONObject(i);
                    JSONObject properties = feature.getJSONObject("properties");
                    String display = properties.optString("display");
                    if (!display.toLowerCase(Locale.ROOT).contains(keyword)) {
                        continue;
                    }
                    JSONObject hit = new JSONObject();
                    Iterator<String> keys = properties.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        hit.put(renamed(key), properties.get(key));
                    }
                    hit.put("flId", floorId);
                    hit.put("shape", feature.get("geometry"));
                    hits.put(hit);
                }
            }
        }

        private static String renamed(String key) {
            switch (key) {
                case "id":
                    return "featureId";
                case "categoryid":
                    return "categoryId";
                default:
                    return key;
            }
        }
    }

    /** The floors in floors.json whose field equals the value, in file order. */
    static JSONArray floorsWhere(String field, String value) throws IOException {
        JSONArray result = new JSONArray();
        try {
            JSONArray all = new JSONArray(read(new File(DATA_DIR, "floors.json")));
            for (int i = 0; i < all.length(); i++) {
                JSONObject floor = all.getJSONObject(i);
                if (floor.optString(field).equals(value)) {
                    result.put(floor);
                }
            }
        } catch (JSONException e) {
            throw new IOException("stubs/data/floors.json: " + e.getMessage(), e);
        }
        return result;
    }

    /** The planar-graph file of a floor id, or null for an unknown id. */
    static File planarGraphFile(String floorId) {
        if (!floorId.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        File file = new File(DATA_DIR, "geojson/" + floorId + ".json");
        return file.isFile() ? file : null;
    }

    /** A GET whose APPKEY header is in appkeys.txt; otherwise answers 405 or 401 and returns false. */
    static boolean checkGet(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, null);
            return false;
        }
        String key = exchange.getRequestHeaders().getFirst("APPKEY");
        List<String> keys = Files.readAllLines(new File(DATA_DIR, "appkeys.txt").toPath(), StandardCharsets.UTF_8);
        if (key == null || !keys.contains(key.trim())) {
            send(exchange, 401, null);
            return false;
        }
        return true;
    }

    static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Sends a JSON body, or no body when it is null. */
    static void send(HttpExchange exchange, int code, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
