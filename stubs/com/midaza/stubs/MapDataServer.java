/*
 * STAND-IN, not part of the SDK: a small local replacement for the map data server
 * (api.mapservice.example) and the POI search server (search.mapservice.example), which do not
 * exist. Plain JDK HTTP server, one handler per path, answering from the data files in
 * stubs/data (read from the file system, relative to the project root):
 *   appkeys.txt          the app keys accepted in the APPKEY header, one a line
 *   floors.json          every floor: a JSON array of objects with FloorDataModel's field names
 *   geojson/{floorId}.json  a floor's planar graph: {"frame": FeatureCollection, "area": ..., "facility": ...}
 *   roads.json           the route server's road network (GET /navi): LineStrings per floor, joined where
 *                        they share a vertex, and links between floors at one point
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
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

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
        server.createContext("/navi", new NaviHandler());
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

    /**
     * GET /navi?from_x&from_y&from_floor&to_x&to_y&to_floor (the route server, api.navsdk.example):
     * the shortest path over roads.json (Dijkstra; a link between floors costs their altitude
     * difference), from and to snapped to the nearest point of their floor's lines. Answers
     * {"features": [...]}: one two-point LineString per straight run of the path, in order, with
     * "floor", "altitude" (the floor's, from floors.json) and "category": the category id of the
     * place (facility point, else area) at the start of the first part on each floor, and at the
     * end of the last part. No path, e.g. on a floor the network lacks: no features.
     */
    static final class NaviHandler implements HttpHandler {

        /** A point of the network on one floor, with the cost to each neighbour. */
        static final class Node {
            final String floor;
            final double x;
            final double y;
            final Map<Node, Double> next = new HashMap<>();

            Node(String floor, double x, double y) {
                this.floor = floor;
                this.x = x;
                this.y = y;
            }
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!checkGet(exchange)) {
                return;
            }
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String answer;
            try {
                JSONArray features = new JSONArray();
                JSONArray floors = new JSONArray(read(new File(DATA_DIR, "floors.json")));
                Map<String, Double> altitudes = new HashMap<>();
                for (int i = 0; i < floors.length(); i++) {
                    altitudes.put(floors.getJSONObject(i).getString("floorId"), floors.getJSONObject(i).getDouble("altitude"));
                }
                RoadNetwork network = new RoadNetwork();
                network.load(new JSONObject(read(new File(DATA_DIR, "roads.json"))), altitudes);
                Node from = network.snap(query.get("from_floor"), Double.parseDouble(query.get("from_x")), Double.parseDouble(query.get("from_y")));
                Node to = network.snap(query.get("to_floor"), Double.parseDouble(query.get("to_x")), Double.parseDouble(query.get("to_y")));
                List<Node> path = from == null || to == null ? new ArrayList<Node>() : shortestPath(from, to);
                List<Node[]> parts = straightRuns(path);
                for (int i = 0; i < parts.size(); i++) {
                    Node[] part = parts.get(i);
                    boolean firstOnFloor = i == 0 || !parts.get(i - 1)[0].floor.equals(part[0].floor);
                    Node place = firstOnFloor ? part[0] : i == parts.size() - 1 ? part[1] : null;
                    JSONObject properties = new JSONObject()
                            .put("floor", part[0].floor)
                            .put("altitude", String.valueOf(altitudes.get(part[0].floor)));
                    String category = place == null ? null : categoryAt(place);
                    if (category != null) {
                        properties.put("category", category);
                    }
                    JSONObject geometry = new JSONObject().put("type", "LineString").put("coordinates",
                            new JSONArray().put(new JSONArray().put(part[0].x).put(part[0].y))
                                    .put(new JSONArray().put(part[1].x).put(part[1].y)));
                    features.put(new JSONObject().put("type", "Feature").put("geometry", geometry).put("properties", properties));
                }
                answer = new JSONObject().put("features", features).toString();
            } catch (NullPointerException | NumberFormatException | JSONException e) {
                send(exchange, 400, null);
                return;
            }
            send(exchange, 200, answer);
        }

        /** The road network of roads.json, read anew for each request. */
        static final class RoadNetwork {
            private final Map<String, Node> nodes = new HashMap<>();
            private final List<Node[]> segments = new ArrayList<>();

            private Node node(String floor, double x, double y) {
                String key = floor + " " + x + " " + y;
                Node node = nodes.get(key);
                if (node == null) {
                    node = new Node(floor, x, y);
                    nodes.put(key, node);
                }
                return node;
            }

            private static void join(Node a, Node b, double cost) {
                a.next.put(b, cost);
                b.next.put(a, cost);
            }

            private void load(JSONObject roads, Map<String, Double> altitudes) throws JSONException {
                JSONArray lines = roads.getJSONObject("lines").getJSONArray("features");
                for (int i = 0; i < lines.length(); i++) {
                    String floor = lines.getJSONObject(i).getJSONObject("properties").getString("floor");
                    JSONArray points = lines.getJSONObject(i).getJSONObject("geometry").getJSONArray("coordinates");
                    for (int j = 1; j < points.length(); j++) {
                        Node a = node(floor, points.getJSONArray(j - 1).getDouble(0), points.getJSONArray(j - 1).getDouble(1));
                        Node b = node(floor, points.getJSONArray(j).getDouble(0), points.getJSONArray(j).getDouble(1));
                        join(a, b, Math.hypot(b.x - a.x, b.y - a.y));
                        segments.add(new Node[]{a, b});
                    }
                }
                JSONArray links = roads.getJSONArray("links");
                for (int i = 0; i < links.length(); i++) {
                    JSONArray floors = links.getJSONObject(i).getJSONArray("floors");
                    JSONArray point = links.getJSONObject(i).getJSONArray("point");
                    for (int j = 1; j < floors.length(); j++) {
                        join(node(floors.getString(j - 1), point.getDouble(0), point.getDouble(1)),
                                node(floors.getString(j), point.getDouble(0), point.getDouble(1)),
                                Math.abs(altitudes.get(floors.getString(j)) - altitudes.get(floors.getString(j - 1))));
                    }
                }
            }

            /** The nearest point of the floor's lines, splitting its segment there; null if the floor has none. */
            private Node snap(String floor, double x, double y) {
                Node[] best = null;
                double bestT = 0;
                double bestDistance = Double.MAX_VALUE;
                for (Node[] segment : segments) {
                    if (!segment[0].floor.equals(floor)) {
                        continue;
                    }
                    double dx = segment[1].x - segment[0].x;
                    double dy = segment[1].y - segment[0].y;
                    double t = Math.max(0, Math.min(1, ((x - segment[0].x) * dx + (y - segment[0].y) * dy) / (dx * dx + dy * dy)));
                    double distance = Math.hypot(segment[0].x + t * dx - x, segment[0].y + t * dy - y);
                    if (distance < bestDistance) {
                        best = segment;
                        bestT = t;
                        bestDistance = distance;
                    }
                }
                if (best == null || bestT == 0 || bestT == 1) {
                    return best == null ? null : best[bestT == 0 ? 0 : 1];
                }
                Node a = best[0];
                Node b = best[1];
                Node p = node(floor, a.x + bestT * (b.x - a.x), a.y + bestT * (b.y - a.y));
                a.next.remove(b);
                b.next.remove(a);
                segments.remove(best);
                join(a, p, Math.hypot(p.x - a.x, p.y - a.y));
                join(p, b, Math.hypot(b.x - p.x, b.y - p.y));
                segments.add(new Node[]{a, p});
                segments.add(new Node[]{p, b});
                return p;
            }
        }

        /** Dijkstra from one node to another: the nodes of the path in order, empty when none joins them. */
        static List<Node> shortestPath(Node from, final Node to) {
            final Map<Node, Double> cost = new HashMap<>();
            Map<Node, Node> previous = new HashMap<>();
            PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
            cost.put(from, 0.0);
            queue.add(new Object[]{from, 0.0});
            while (!queue.isEmpty()) {
                Object[] head = queue.poll();
                Node node = (Node) head[0];
                if ((Double) head[1] > cost.get(node)) {
                    continue;
                }
                if (node == to) {
                    break;
                }
                for (Map.Entry<Node, Double> edge : node.next.entrySet()) {
                    double c = cost.get(node) + edge.getValue();
                    Double known = cost.get(edge.getKey());
                    if (known == null || c < known) {
                        cost.put(edge.getKey(), c);
                        previous.put(edge.getKey(), node);
                        queue.add(new Object[]{edge.getKey(), c});
                    }
                }
            }
            List<Node> path = new ArrayList<>();
            if (!cost.containsKey(to)) {
                return path;
            }
            for (Node node = to; node != null; node = previous.get(node)) {
                path.add(0, node);
            }
            return path;
        }

        /** The path as straight runs {start, end} on one floor each; steps between floors and of no length end a run. */
        static List<Node[]> straightRuns(List<Node> path) {
            List<Node[]> runs = new ArrayList<>();
            Node[] run = null;
            for (int i = 1; i < path.size(); i++) {
                Node a = path.get(i - 1);
                Node b = path.get(i);
                if (!a.floor.equals(b.floor)) {
                    run = null;
                } else if (a.x != b.x || a.y != b.y) {
                    boolean straight = run != null && run[1] == a
                            && Math.abs((a.x - run[0].x) * (b.y - a.y) - (a.y - run[0].y) * (b.x - a.x)) < 1e-9
                            && (a.x - run[0].x) * (b.x - a.x) + (a.y - run[0].y) * (b.y - a.y) > 0;
                    if (straight) {
                        run[1] = b;
                    } else {
                        run = new Node[]{a, b};
                        runs.add(run);
                    }
                }
            }
            return runs;
        }

        /** The category id of the facility at the node's point, else of the area holding it; null if none. */
        static String categoryAt(Node node) throws IOException, JSONException {
            File file = planarGraphFile(node.floor);
            if (file == null) {
                return null;
            }
            JSONObject graph = new JSONObject(read(file));
            JSONArray facilities = graph.getJSONObject("facility").getJSONArray("features");
            for (int i = 0; i < facilities.length(); i++) {
                JSONObject point = facilities.getJSONObject(i).optJSONObject("geometry");
                if (point != null && point.getJSONArray("coordinates").getDouble(0) == node.x
                        && point.getJSONArray("coordinates").getDouble(1) == node.y) {
                    return facilities.getJSONObject(i).getJSONObject("properties").optString("categoryid", null);
                }
            }
            JSONArray areas = graph.getJSONObject("area").getJSONArray("features");
            for (int i = 0; i < areas.length(); i++) {
                JSONArray ring = areas.getJSONObject(i).getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
                boolean inside = false;
                for (int j = 0, k = ring.length() - 1; j < ring.length(); k = j++) {
                    double xj = ring.getJSONArray(j).getDouble(0), yj = ring.getJSONArray(j).getDouble(1);
                    double xk = ring.getJSONArray(k).getDouble(0), yk = ring.getJSONArray(k).getDouble(1);
                    if ((yj > node.y) != (yk > node.y) && node.x < (xk - xj) * (node.y - yj) / (yk - yj) + xj) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    return areas.getJSONObject(i).getJSONObject("properties").optString("categoryid", null);
                }
            }
            return null;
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
