/*
 * Drives a map view inside a Robolectric activity: floor graphs, models, styles, routes and road
 * features are queued on it, then its layers are inspected on the GL thread. Every check that
 * reads renderer state goes through onGlThread. waitFor polls such a check while idling the main
 * looper, because building, loading and uploading happen on the GL and loader threads. setUp opens
 * a default-style view before each test, and tearDown closes it and resets Glide. The last case
 * reaches into the renderer's lock and surface callbacks to check which threads block while the
 * surface is gone.
 */
package com.midaza.gl.view;

import static com.midaza.gl.maps.MapTestHost.onGlThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.midaza.gl.GLContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.CameraController;
import com.midaza.gl.camera.CameraUpdateFactory;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.layer.AreaLayer;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.layer.LabelLayer;
import com.midaza.gl.layer.ModelLayer;
import com.midaza.gl.layer.NavigationLineLayer;
import com.midaza.gl.layer.RoadNetLayer;
import com.midaza.gl.layer2.BufferLayer;
import com.midaza.gl.layer2.LabelRenderer;
import com.midaza.gl.maps.MapTestHost;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.option.ModelRenderOption;
import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.render.NamedLayer;
import com.midaza.gl.view.event.OnInitEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A MapView (the public MapSurfaceView) in an Activity, driven by the GL surface host stand-in: a
 * small planar graph queued with updateGraph becomes the layers the renderer's frames draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapSurfaceViewTest {

    /**
     * Recreated for each test by setUp; the style test replaces view with a newly opened one.
     */
    private Activity activity;
    private MapView view;

    /**
     * Builds a GeoJSON polygon feature whose ring is the axis-aligned rectangle (x0,y0)-(x1,y1).
     * The ring has five positions because the last repeats the first to close it. properties is a
     * raw JSON fragment placed inside the properties braces.
     */
    private static String polygon(String properties, double x0, double y0, double x1, double y1) {
        return "{\"type\":\"Feature\",\"properties\":{" + properties + "},\"geometry\":{\"type\":\"Polygon\","
                + "\"coordinates\":[[[" + x0 + "," + y0 + "],[" + x1 + "," + y0 + "],[" + x1 + "," + y1 + "],["
                + x0 + "," + y1 + "],[" + x0 + "," + y0 + "]]]}}";
    }

    /**
     * Joins the feature strings with commas, with no comma before the first, and parses the
     * result.
     */
    private static FeatureCollection collection(String... features) {
        StringBuilder json = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        for (int i = 0; i < features.length; i++) {
            json.append(i == 0 ? "" : ",").append(features[i]);
        }
        return FeatureCollection.fromJson(json.append("]}").toString());
    }

    /**
     * The map keys name the layers the view builds: "frame", "area" and "facility". The two shops
     * share one categoryid, and the facility is a single point with a logo.
     */
    private static PlanarGraph graph(String floorId) {
        HashMap<String, FeatureCollection> data = new HashMap<>();
        data.put("frame", collection(polygon("\"id\":\"frame1\"", 0, 0, 100, 60)));
        data.put("area", collection(
                polygon("\"id\":\"shop1\",\"display\":\"Coffee\",\"center\":\"20,20\",\"categoryid\":\"13001000\"", 10, 10, 30, 30),
                polygon("\"id\":\"shop2\",\"display\":\"Books\",\"center\":\"80,40\",\"categoryid\":\"13001000\"", 70, 30, 90, 50)));
        data.put("facility", collection("{\"type\":\"Feature\",\"properties\":{\"id\":\"wc1\",\"logo\":\"wc\","
                + "\"categoryid\":\"24001000\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[50,10]}}"));
        return new PlanarGraph(floorId, data);
    }

    /**
     * Runs the main looper until the condition, read on the view's GL thread, holds; the GL and
     * loader threads work meanwhile.
     */
    private static void waitFor(String what, MapSurfaceView view, Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s. On each miss the main looper is drained, so callbacks posted there
        // (such as the init listener) run, and then the thread sleeps 10 ms before the next check.
        long end = System.currentTimeMillis() + 20000;
        // The condition is evaluated on the GL thread, so it reads renderer state without racing
        // the frame loop.
        while (!onGlThread(view, condition)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private NamedLayer layer(final String name) throws Exception {
        return onGlThread(view, new Callable<NamedLayer>() {
            @Override
            public NamedLayer call() {
                return view.findLayer(name);
            }
        });
    }

    /**
     * getDeclaredField only looks at the given class and not its superclasses. That is why callers
     * pass the class that declares the field, for example BufferLayer.class.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The engine is started before any view is created.
        MapEngine.start(activity, "test-key");
        view = open(MapEngine.DEFAULT_STYLE_NAME);
    }

    /** Puts a view with the named style on screen and waits until its surface is created. */
    private MapView open(String styleName) throws Exception {
        MapView mapView = new MapView(styleName, activity);
        final AtomicBoolean initialized = new AtomicBoolean();
        mapView.setOnInitListener(new OnInitEvent() {
            @Override
            public void onInitializeCompleted() {
                initialized.set(true);
            }
        });
        activity.setContentView(mapView);
        // Waits until the init callback has fired, which is when the surface is ready for updates.
        waitFor("the surface", mapView, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return initialized.get();
            }
        });
        return mapView;
    }

    /** Takes the view off screen (its GL thread stops), then destroys it. */
    private static void close(MapSurfaceView mapView) {
        // onDestroy is called only when offScreen returns true.
        if (MapTestHost.offScreen(mapView)) {
            mapView.onDestroy();
        }
    }

    @After
    public void tearDown() {
        close(view);
        // Resets Glide's shared state so that no image loading carries over into the next test.
        Glide.tearDown();
    }

    private static boolean loaded(BufferLayer layer) throws Exception {
        // A layer counts as loaded when its private loadState is 1; a null layer is one that is
        // not built yet.
        return layer != null && ((AtomicInteger) field(layer, BufferLayer.class, "loadState")).get() == 1;
    }

    @Test
    public void updateGraphBuildsTheFloorLayersThatTheFramesDraw() throws Exception {
        view.updateGraph(graph("F1"), null, true);
        // Both the area and frame renderables must exist and be loaded before their index counts
        // are read.
        waitFor("the floor layers", view, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                FeatureLayer area = (FeatureLayer) view.findLayer("area");
                FeatureLayer frame = (FeatureLayer) view.findLayer("frame");
                return area != null && frame != null && loaded(area.findRenderableById("shop1"))
                        && loaded(frame.findRenderableById("frame1"));
            }
        });

        // The two areas share a style: one batch with roofs (2 triangles each) and walls (4 quads
        // each) at the style's height; the frame alone is one flat renderer.
        onGlThread(view, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                BufferLayer areas = ((FeatureLayer) view.findLayer("area")).findRenderableById("shop1");
                // Both shops resolve to the same BufferLayer because they share a style.
                assertSame(areas, ((FeatureLayer) view.findLayer("area")).findRenderableById("shop2"));
                // Each rectangle has a roof of 2 triangles (6 indices) and 4 wall quads of 6
                // indices each: 2 * (6 + 24) = 60 indices.
                assertEquals(2 * (2 * 3 + 4 * 6), field(areas, BufferLayer.class, "indexCount"));
                assertTrue(areas.getExtrusionHeight() > 0);
                BufferLayer frame = ((FeatureLayer) view.findLayer("frame")).findRenderableById("frame1");
                // The flat frame is one rectangle, which is 2 triangles or 6 indices.
                assertEquals(2 * 3, field(frame, BufferLayer.class, "indexCount"));
                return null;
            }
        });

        // Outlines: one line batch for both areas, each ring of 4 segments as 8 line indices.
        final Object lines = onGlThread(view, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // The line batch's class is not named here, so its fields are read through
                // lines.getClass().
                return ((List<?>) field(view.findLayer("areaLine"), AreaLayer.class, "renderables")).get(0);
            }
        });
        // The outline indices appear after an asynchronous upload, so the test waits for a nonzero
        // count before asserting the exact one.
        waitFor("the outlines", view, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return (Integer) field(lines, lines.getClass(), "indexCount") > 0;
            }
        });
        // Two rings of 4 segments at 2 indices each: 2 * 4 * 2 = 16.
        assertEquals(2 * 8, onGlThread(view, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return field(lines, lines.getClass(), "indexCount");
            }
        }));
        assertNotNull(layer("frameLine"));

        // Text labels get bitmaps, and the collision pass (run by a map update, as after a camera
        // animation) marks the labels that do not overlap ready to draw; the facility gets its icon.
        final List<LabelRenderer> labels = onGlThread(view, new Callable<List<LabelRenderer>>() {
            @Override
            public List<LabelRenderer> call() {
                return new ArrayList<>(((LabelLayer) view.findLayer("areaText")).getLabels());
            }
        });
        // One label per shop display name, Coffee and Books; the facility adds a third below.
        assertEquals(2, labels.size());
        labels.addAll(onGlThread(view, new Callable<List<LabelRenderer>>() {
            @Override
            public List<LabelRenderer> call() {
                return new ArrayList<>(((LabelLayer) view.findLayer("facility")).getLabels());
            }
        }));
        assertEquals(3, labels.size());
        waitFor("the labels", view, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The call is made on every poll, so labels whose bitmaps arrive late still go
                // through another collision pass.
                view.resetCameraAnimation();
                for (LabelRenderer label : labels) {
                    if (!label.isVisible()) {
                        return false;
                    }
                }
                return true;
            }
        });
        onGlThread(view, new Callable<Void>() {
            @Override
            public Void call() {
                for (LabelRenderer label : labels) {
                    RectF bounds = label.getBounds();
                    // Bounds over 20 in both directions show that each label was given a real
                    // bitmap size, not an empty one.
                    assertTrue(bounds.width() > 20 && bounds.height() > 20);
                }
                return null;
            }
        });

        // A second floor keeps the one navigation layer.
        Object navigation = layer("navigationLayer");
        assertNotNull(navigation);
        // The second floor is queued only after the first graph has been taken off the pending
        // flag.
        waitFor("the graph to be taken", view, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !view.isGraphPending.get();
            }
        });
        view.updateGraph(graph("F2"), null, false);
        waitFor("the second floor", view, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the renderer to report floor F2 with a navigation layer present.
                return "F2".equals(view.getRendererFloorId()) && view.findLayer("navigationLayer") != null;
            }
        });
        // Identity, not just presence: the navigation layer object survives the floor change.
        assertSame(navigation, layer("navigationLayer"));
    }

    @Test
    public void theModelLayerDrawsAModelLoadedFromObjAndMtl() throws Exception {
        // the small OBJ/MTL test resource, read as plain files (the loader's Sdcard path)
        String dir = new File(getClass().getResource("/models/marker.obj").toURI()).getParent() + "/";
        view.updateGraph(graph("F1"), null, true);
        waitFor("the model layer", view, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // addModel is called only once the model layer exists.
                return view.findLayer("modelLayer") != null;
            }
        });
        assertTrue(view.addModel(IModelLoader.FileType.Sdcard, dir, "marker.obj",
                new ModelRenderOption(new com.midaza.gl.geometry.Coordinate(50, 30), 1f, 0, 0, 0)));
        final ModelLayer layer = (ModelLayer) layer("modelLayer");
        waitFor("the model upload", view, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<?> models = (List<?>) field(layer, ModelLayer.class, "models");
                if (models.isEmpty()) {
                    return false;
                }
                // Asks for a frame on each poll, since the model is uploaded during rendering.
                view.requestRender();
                // Two index counts means one per material of the marker model, "base" and "top".
                return ((int[]) field(models.get(0), models.get(0).getClass(), "indexCounts")).length == 2;
            }
        });
        int total = onGlThread(view, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                List<?> models = (List<?>) field(layer, ModelLayer.class, "models");
                int[] counts = (int[]) field(models.get(0), models.get(0).getClass(), "indexCounts");
                return counts[0] + counts[1];
            }
        });
        // The quad's 6 indices plus the triangle's 3 make 9, matching the loader test's index
        // arrays.
        assertEquals(2 * 3 + 3, total);
    }

    @Test
    public void anAreaLabelWithALogoKeepsTheIconBesideItsText() throws Exception {
        // a loopback stand-in for the icon server: the logo is a placeholder asset, other names 404
        InputStream in = activity.getAssets().open("icons/toilet.png");
        // The icon bytes are read once and served for every matching request.
        final byte[] icon = new byte[in.available()];
        new DataInputStream(in).readFully(icon);
        in.close();
        // Port 0 lets the system pick a free loopback port, which is read back below for the
        // style's baseUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the path /toilet.png is served.
                boolean found = exchange.getRequestURI().getPath().equals("/toilet.png");
                // A length of -1 sends the 404 with no body, while a 200 declares the icon's byte
                // length.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? icon.length : -1);
                if (found) {
                    exchange.getResponseBody().write(icon);
                }
                exchange.close();
            }
        });
        server.start();
        try {
            File style = new File(activity.getCacheDir(), "online-style.json");
            FileWriter writer = new FileWriter(style);
            // The style sets the area labels' default to an online icon type that points at the
            // local server, with 16x16 icons and a transparent background.
            writer.write("{\"mapBackgroundColor\":\"#EEEEEE\",\"areaText\":{\"default\":{\"type\":\"online\","
                    + "\"baseUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/\",\"iconWidth\":16,"
                    + "\"iconHeight\":16,\"backGroundColor\":\"#00000000\",\"foreGroundColor\":\"#333333\"}}}");
            writer.close();
            // The style is registered under "online" before the default-style view is closed and
            // replaced by one that uses it.
            MapEngine.loadStyle(activity, "online", style.getPath());
            close(view);
            view = open("online");

            HashMap<String, FeatureCollection> data = new HashMap<>();
            data.put("frame", collection(polygon("\"id\":\"frame1\"", 0, 0, 100, 60)));
            // Both areas display "WC", and only the first has a logo. Any width difference between
            // their labels therefore comes from the icon.
            data.put("area", collection(polygon("\"id\":\"wc\",\"display\":\"WC\",\"logo\":\"toilet.png\"", 10, 10, 30, 30),
                    polygon("\"id\":\"text\",\"display\":\"WC\"", 70, 30, 90, 50)));
            view.updateGraph(new PlanarGraph("F1", data), null, true);
            waitFor("the area labels", view, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    LabelLayer layer = (LabelLayer) view.findLayer("areaText");
                    // A frame is requested on each poll so that label bounds get computed once the
                    // icon has arrived.
                    view.requestRender();
                    return layer != null && layer.findLabel("wc").getBounds() != null
                            && layer.findLabel("text").getBounds() != null;
                }
            });
            onGlThread(view, new Callable<Void>() {
                @Override
                public Void call() {
                    LabelLayer layer = (LabelLayer) view.findLayer("areaText");
                    // The label with a logo is wider than the text-only one, showing that the icon
                    // sits beside the text.
                    assertTrue(layer.findLabel("wc").getBounds().width() > layer.findLabel("text").getBounds().width());
                    return null;
                }
            });
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void cameraOperationsDoWhatTheirNamesSay() throws Exception {
        // The default camera is fetched once and later read on the GL thread for bearing and tilt.
        final CameraController camera = onGlThread(view, new Callable<CameraController>() {
            @Override
            public CameraController call() {
                return view.getDefaultCamera();
            }
        });
        view.zoomTo(5f);
        waitFor("zoomTo", view, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(view.getZoom() - 5) < 1e-3;
            }
        });
        // From zoom 5, zoomBy(1) is expected to give 4, so a positive step lowers the zoom value
        // here.
        view.zoomBy(1f);
        waitFor("zoomBy", view, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(view.getZoom() - 4) < 1e-3;
            }
        });
        // Starting from the default bearing, rotateBy(30) is expected to end at 30.
        view.rotateBy(30f);
        waitFor("rotateBy", view, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(camera.getBearingAngle() - 30) < 1e-3;
            }
        });
        // The values are absolute: the expected bearing is 90, not 30 + 90.
        view.setRotationAndTilt(90f, 20f);
        waitFor("setRotationAndTilt", view, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(camera.getBearingAngle() - 90) < 1e-3 && Math.abs(camera.getTiltAngle() - 20) < 1e-3;
            }
        });
        // Rotation and tilt leave the zoom at 4.
        assertEquals(4, onGlThread(view, new Callable<Double>() {
            @Override
            public Double call() {
                return view.getZoom();
            }
        }), 1e-3);
        // no duration: one frame
        view.animateCamera(CameraUpdateFactory.zoom(3), 0, null);
        waitFor("a zoom of no duration", view, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(view.getZoom() - 3) < 1e-3;
            }
        });
    }

    @Test
    public void aPointQuerySkipsAnAreaWithoutGeometry() throws Exception {
        // a feature built by code with no geometry (JSON reading drops such features)
        Feature nowhere = new Feature();
        // The feature has an id but no geometry.
        nowhere.setId("nowhere");
        FeatureCollection areas = collection(polygon("\"id\":\"shop1\"", 10, 10, 30, 30));
        areas.addFeature(nowhere);
        HashMap<String, FeatureCollection> data = new HashMap<>();
        data.put("frame", collection(polygon("\"id\":\"frame1\"", 0, 0, 100, 60)));
        data.put("area", areas);
        view.updateGraph(new PlanarGraph("F1", data), null, true);
        waitFor("the area layer", view, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.findLayer("area") != null;
            }
        });
        List<Feature> found = onGlThread(view, new Callable<List<Feature>>() {
            @Override
            public List<Feature> call() {
                // (20,20) lies inside shop1's 10-30 square; the query must skip the geometry-less
                // feature rather than fail on it.
                return ((FeatureLayer) view.findLayer("area")).queryFeaturesAt(new com.midaza.gl.geometry.Coordinate(20, 20));
            }
        });
        // Exactly one hit means the feature without geometry was neither matched nor reported.
        assertEquals(1, found.size());
        assertEquals("shop1", found.get(0).getId());
    }

    @Test
    public void aRouteWithThreePointsInALineIsDrawn() throws Exception {
        HashMap<String, FeatureCollection> data = new HashMap<>();
        data.put("frame", collection(polygon("\"id\":\"frame1\"", 0, 0, 100, 60)));
        view.updateGraph(new PlanarGraph("F1", data), null, true);
        waitFor("the navigation layer", view, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.findLayer("navigationLayer") != null;
            }
        });
        // The three points lie on y = 10, so each joint is collinear.
        view.addNavigationLineFeature(collection("{\"type\":\"Feature\",\"properties\":{\"id\":\"route\"},"
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[10,10],[30,10],[50,10]]}}"));
        // two strips and the (empty) round joint between them
        waitFor("the route", view, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Two strips plus one joint item make the expected 3 render items.
                return ((List<?>) field(view.findLayer("navigationLayer"), NavigationLineLayer.class, "renderItems")).size() == 3;
            }
        });
    }

    /**
     * Builds a GeoJSON feature from a raw coordinates fragment of any geometry type.
     */
    private static String roadFeature(String id, String type, String coordinates) {
        return "{\"type\":\"Feature\",\"properties\":{\"id\":\"" + id + "\"},\"geometry\":{\"type\":\"" + type
                + "\",\"coordinates\":" + coordinates + "}}";
    }

    @Test
    public void roadNetworkFeaturesArePickedByKindAndDrawnPartByPart() throws Exception {
        // Two batches of lines (two or three points) between points (one size per batch): every
        // add sorts the lines before the points.
        for (int batch = 0; batch < 2; batch++) {
            // Odd i gives points at y = 100, and even i gives lines from y 200 to 210. When (i /
            // 2) is odd, a third point extends the line to 220.
            String[] features = new String[18];
            for (int i = 0; i < 18; i++) {
                // For example, batch 1 with i = 17 gives x = 185 and id "p117", and i = 16 gives x
                // = 180 and id "l116".
                int x = 100 * batch + 5 * i;
                features[i] = i % 2 == 1 ? roadFeature("p" + batch + i, "Point", "[" + x + ",100]")
                        : roadFeature("l" + batch + i, "MultiLineString", "[[[" + x + ",200],[" + x + ",210]"
                        + ((i / 2) % 2 == 1 ? ",[" + x + ",220]" : "") + "]]");
            }
            // The width is 4 for the first batch and 8 for the second.
            view.showFeatures(collection(features), 0xFF0000FF, 4 * (batch + 1));
        }
        // a plain line string, and two parts that no segment may join
        view.showFeatures(collection(roadFeature("plain", "LineString", "[[0,300],[10,300]]"),
                roadFeature("parts", "MultiLineString", "[[[0,400],[10,400],[10,410]],[[20,400],[30,400]]]")),
                0xFF0000FF, 4);
        final MapRenderer renderer = (MapRenderer) field(view, MapSurfaceView.class, "renderer");
        // read after the queued adds
        onGlThread(view, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // (185,100) is exactly point p117, picked with tolerance 1.
                assertEquals("p117", view.pickFeature(new com.midaza.gl.geometry.Coordinate(185, 100), 1).getId());
                // (180,205) lies on l116, which runs from y 200 to 210 at x = 180. Since 16 / 2 =
                // 8 is even, that line has two points.
                assertEquals("l116", view.pickNearestFeature(new com.midaza.gl.geometry.Coordinate(180, 205), 1).getId());
                Feature plain = view.pickNearestFeature(new com.midaza.gl.geometry.Coordinate(5, 300), 1);
                assertEquals("plain", plain == null ? null : plain.getId());

                // (25,400) lies on the second part of "parts", the segment from x 20 to 30 at y
                // 400.
                RoadNetLayer.LayerItem parts = renderer.roadNetLayer.findLineItem(
                        MapEngine.GEOMETRY_FACTORY.createPoint(new com.vividsolutions.jts.geom.Coordinate(25, 400)), 1);
                Method drawMode = parts.getClass().getDeclaredMethod("getDrawMode");
                drawMode.setAccessible(true);
                int vertices = (Integer) field(parts, parts.getClass(), "vertexCount");
                // three segments: two along the first part, one along the second
                assertEquals(3, (Integer) drawMode.invoke(parts) == GLES20.GL_LINES ? vertices / 2 : vertices - 1);
                return null;
            }
        });
    }

    @Test
    public void whileTheSurfaceIsGoneOnlyOtherThreadsWaitAndTheyWakeWhenItIsBack() throws Exception {
        // The renderer, its GL context and the monitor it waits on are reached by reflection so
        // that the test can call the surface callbacks directly.
        final MapRenderer renderer = (MapRenderer) field(view, MapSurfaceView.class, "renderer");
        final GLContext context = renderer.glContext;
        Object lock = field(renderer, MapRenderer.class, "lock");
        // Takes the view off screen, so the renderer has no surface.
        MapTestHost.offScreen(view);

        // the main thread runs surfaceCreated itself, so it must not wait for it; a watchdog
        // plays surfaceCreated if it does
        final AtomicBoolean woken = new AtomicBoolean();
        Thread watchdog = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    woken.set(true);
                    // This runs only if the main thread is still blocked after 5 s; it then
                    // records the wait and restores the surface so that the test can continue.
                    renderer.surfaceCreated(null);
                } catch (InterruptedException e) {
                    // the main thread went on
                }
            }
        };
        watchdog.start();
        // Called on the main thread with no surface, this must return without waiting.
        context.requestRender(true);
        // The interrupt cuts the watchdog's sleep short, and join makes its final woken value
        // visible before the assertion.
        watchdog.interrupt();
        watchdog.join();
        assertFalse("the main thread waited for the surface", woken.get());

        // a loader thread that saw the pause and the surface back before it waited goes on
        renderer.surfaceDestroyed(null);
        Thread loader = new Thread() {
            @Override
            public void run() {
                context.runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        // Daemon, so a loader stuck waiting cannot keep the JVM alive after the test.
        loader.setDaemon(true);
        // Holding the renderer's lock keeps the loader blocked at the entry of runOnGlThread.
        // surfaceCreated therefore runs before the loader can check the surface, and the loader
        // must see it back rather than wait for a wake-up that was already sent.
        synchronized (lock) {
            loader.start();
            // Spins until the loader is blocked on the monitor with runOnGlThread as its top
            // frame.
            while (loader.getState() != Thread.State.BLOCKED
                    || !"runOnGlThread".equals(loader.getStackTrace()[0].getMethodName())) {
                Thread.sleep(1);
            }
            renderer.surfaceCreated(null);
        }
        // A 5 s bound: a loader still alive after it has waited on.
        loader.join(5000);
        assertFalse("the loader thread waits on", loader.isAlive());
        // Puts the view back into the activity before tearDown closes it.
        activity.setContentView(view);
    }
}
