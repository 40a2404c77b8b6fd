/*
 * Stand-in for the position server (plain JDK HTTP server). It takes the positioning client's POST
 * body {"ble":[{"mac":"major:minor","rssi":..,"txpower":..}],"userid":..,...}, looks the beacons up
 * in position-beacons.txt (major:minor floor x y), keeps the floor most of them are on and answers
 * their RSSI-weighted centroid under the keys Position reads.
 * Run: java com.midaza.stubs.PositionServer [port] [beacon file]   (defaults 40000 and DATA).
 */
package com.midaza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PositionServer {

    /** The beacon data file, relative to the project root. */
    public static final String DATA = "stubs/data/position-beacons.txt";

    // The keys Position reads (its TAG_DR, TAG_USER, TAG_X, TAG_Y, TAG_FLOOR), as they stand there.
    // Where two keys are the same, the answer holds the value put last.
    private static final String KEY_PRECISION = "";
    private static final String KEY_USER = "user";
    private static final String KEY_X = "";
    private static final String KEY_Y = "";
    private static final String KEY_FLOOR = "floor";

    private static final Pattern ENTRY = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern MAC = Pattern.compile("\"mac\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern RSSI = Pattern.compile("\"rssi\"\\s*:\\s*(-?\\d+)");
    private static final Pattern TXPOWER = Pattern.compile("\"txpower\"\\s*:\\s*(-?\\d+)");
    private static final Pattern USERID = Pattern.compile("\"userid\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final Map<String, String[]> beacons = new HashMap<>();

    private PositionServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && !f[0].startsWith("#")) {
                beacons.put(f[0], new String[]{f[1], f[2], f[3]});
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public static PositionServer start(int port) throws IOException {
        return new PositionServer(port, Paths.get(DATA));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 40000;
        PositionServer s = new PositionServer(port, Paths.get(args.length > 1 ? args[1] : DATA));
        System.out.println("position stand-in on 127.0.0.1:" + s.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        Matcher user = USERID.matcher(body);
        byte[] out = toJson(locate(body, user.find() ? user.group(1) : "")).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Weights each known beacon by 1/d, d its distance estimated from txpower and rssi
     * (10^((txpower - rssi) / 20) metres); precision is the weighted mean of those distances.
     * No known beacon gives an empty floor.
     */
    private Map<String, Object> locate(String body, String userId) {
        Map<String, double[]> sums = new HashMap<>(); // floor -> count, sum w, sum wx, sum wy, sum wd
        Matcher entry = ENTRY.matcher(body.contains("[") ? body.substring(body.indexOf('[')) : "");
        while (entry.find()) {
            Matcher mac = MAC.matcher(entry.group());
            Matcher rssi = RSSI.matcher(entry.group());
            Matcher tx = TXPOWER.matcher(entry.group());
            String[] known = mac.find() ? beacons.get(mac.group(1)) : null;
            if (known == null || !rssi.find() || !tx.find()) {
                continue;
            }
            double d = Math.pow(10, (Integer.parseInt(tx.group(1)) - Integer.parseInt(rssi.group(1))) / 20.0);
            double w = 1 / d;
            double[] s = sums.computeIfAbsent(known[0], k -> new double[5]);
            s[0]++;
            s[1] += w;
            s[2] += w * Double.parseDouble(known[1]);
            s[3] += w * Double.parseDouble(known[2]);
            s[4] += w * d;
        }
        String floor = "";
        double[] best = new double[5];
        for (Map.Entry<String, double[]> e : sums.entrySet()) {
            double[] s = e.getValue();
            if (s[0] > best[0] || (s[0] == best[0] && s[1] > best[1])) {
                floor = e.getKey();
                best = s;
            }
        }
        double w = best[1] > 0 ? best[1] : 1;
        Map<String, Object> position = new LinkedHashMap<>();
        position.put(KEY_PRECISION, best[4] / w);
        position.put(KEY_USER, userId);
        position.put(KEY_X, best[2] / w);
        position.put(KEY_Y, best[3] / w);
        position.put(KEY_FLOOR, floor);
        return position;
    }

    private static String toJson(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(quote(e.getKey())).append(':');
            sb.append(e.getValue() instanceof String ? quote((String) e.getValue()) : e.getValue());
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
