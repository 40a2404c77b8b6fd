package com.midaza.gl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Looper;

import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.CameraController;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.layer.AreaLayer;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.layer.LabelLayer;
import com.midaza.gl.layer.ModelLayer;
import com.midaza.gl.layer2.BufferLayer;
import com.midaza.gl.layer2.LabelRenderer;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.option.ModelRenderOption;
import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.view.event.OnInitEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A MapSurfaceView in an Activity, driven by the GL surface host stand-in: a small planar graph
 * queued with updateGraph becomes the layers the renderer's frames draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapSurfaceViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MapSurfaceView view;

    private static String polygon(String properties, double x0, double y0, double x1, double y1) {
        return "{\"type\":\"Feature\",\"properties\":{" + properties + "},\"geometry\":{\"type\":\"Polygon\","
                + "\"coordinates\":[[[" + x0 + "," + y0 + "],[" + x1 + "," + y0 + "],[" + x1 + "," + y1 + "],["
                + x0 + "," + y1 + "],[" + x0 + "," + y0 + "]]]}}";
    }

    private static FeatureCollection collection(String... features) {
        StringBuilder json = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        for (int i = 0; i < features.length; i++) {
            json.append(i == 0 ? "" : ",").append(features[i]);
        }
        return FeatureCollection.fromJson(json.append("]}").toString());
    }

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

    /** Runs the main looper until the condition holds; the GL and loader threads work meanwhile. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapEngine.start(activity, "test-key");
        view = new MapSurfaceView(MapEngine.DEFAULT_STYLE_NAME, activity);
        final AtomicBoolean initialized = new AtomicBoolean();
        view.setOnInitListener(new OnInitEvent() {
            @Override
            public void onInitializeCompleted() {
                initialized.set(true);
            }
        });
        activity.setContentView(view);
        waitFor("the surface", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return initialized.get();
            }
        });
    }

    @After
    public void tearDown() {
        view.onDestroy();
    }

    private static boolean loaded(BufferLayer layer) throws Exception {
        return layer != null && ((java.util.concurrent.atomic.AtomicInteger) field(layer, BufferLayer.class, "loadState")).get() == 1;
    }

    @Test
    public void updateGraphBuildsTheFloorLayersThatTheFramesDraw() throws Exception {
        view.updateGraph(graph("F1"), null, true);
        waitFor("the floor layers", new Callable<Boolean>() {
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
        BufferLayer areas = ((FeatureLayer) view.findLayer("area")).findRenderableById("shop1");
        assertSame(areas, ((FeatureLayer) view.findLayer("area")).findRenderableById("shop2"));
        assertEquals(2 * (2 * 3 + 4 * 6), field(areas, BufferLayer.class, "indexCount"));
        assertTrue(areas.getPixelWidth() > 0);
        BufferLayer frame = ((FeatureLayer) view.findLayer("frame")).findRenderableById("frame1");
        assertEquals(2 * 3, field(frame, BufferLayer.class, "indexCount"));

        // Outlines: one line batch for both areas, each ring of 4 segments as 8 line indices.
        final Object lines = ((List<?>) field(view.findLayer("areaLine"), AreaLayer.class, "renderables")).get(0);
        waitFor("the outlines", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return (Integer) field(lines, lines.getClass(), "indexCount") > 0;
            }
        });
        assertEquals(2 * 8, field(lines, lines.getClass(), "indexCount"));
        assertNotNull(view.findLayer("frameLine"));

        // Text labels get bitmaps, and the collision pass (run by a map update, as after a camera
        // animation) marks the labels that do not overlap ready to draw; the facility gets its icon.
        final List<LabelRenderer> labels = new ArrayList<>(((LabelLayer) view.findLayer("areaText")).getLabels());
        assertEquals(2, labels.size());
        labels.addAll(((LabelLayer) view.findLayer("facility")).getLabels());
        assertEquals(3, labels.size());
        waitFor("the labels", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                view.resetCameraAnimation();
                for (LabelRenderer label : labels) {
                    if (!label.isPriority()) {
                        return false;
                    }
                }
                return true;
            }
        });
        for (LabelRenderer label : labels) {
            RectF bounds = label.getBounds();
            assertTrue(bounds.width() > 20 && bounds.height() > 20);
        }

        // A second floor keeps the one navigation layer.
        Object navigation = view.findLayer("navigationLayer");
        assertNotNull(navigation);
        waitFor("the graph to be taken", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !view.isGraphPending.get();
            }
        });
        view.updateGraph(graph("F2"), null, false);
        waitFor("the second floor", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "F2".equals(view.getCurrentFloorId2()) && view.findLayer("navigationLayer") != null;
            }
        });
        assertSame(navigation, view.findLayer("navigationLayer"));
    }

    @Test
    public void theModelLayerDrawsAModelLoadedFromObjAndMtl() throws Exception {
        File dir = folder.newFolder("model");
        FileWriter obj = new FileWriter(new File(dir, "box.obj"));
        obj.write("mtllib box.mtl\nusemtl red\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvn 0 0 1\n"
                + "f 1//1 2//1 3//1 4//1\nusemtl blue\nv 0 0 1\nf 1//1 2//1 5//1\n");
        obj.close();
        FileWriter mtl = new FileWriter(new File(dir, "box.mtl"));
        mtl.write("newmtl red\nKa 0.2 0 0\nKd 1 0 0\nKs 0 0 0\nnewmtl blue\nKd 0 0 1\n");
        mtl.close();
        view.updateGraph(graph("F1"), null, true);
        waitFor("the model layer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.findLayer("modelLayer") != null;
            }
        });
        final ModelLayer layer = (ModelLayer) view.findLayer("modelLayer");
        assertTrue(layer.addModel(IModelLoader.FileType.Sdcard, dir.getPath() + "/", "box.obj",
                new ModelRenderOption(new com.midaza.gl.geometry.Coordinate(50, 30), 1f, 0, 0, 0)));
        waitFor("the model upload", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<?> models = (List<?>) field(layer, ModelLayer.class, "models");
                if (models.isEmpty()) {
                    return false;
                }
                view.requestRender();
                return ((int[]) field(models.get(0), models.get(0).getClass(), "indexCounts")).length == 2;
            }
        });
        List<?> models = (List<?>) field(layer, ModelLayer.class, "models");
        int[] counts = (int[]) field(models.get(0), models.get(0).getClass(), "indexCounts");
        int total = counts[0] + counts[1];
        assertEquals(2 * 3 + 3, total);
    }

    @Test
    public void cameraOperationsDoWhatTheirNamesSay() throws Exception {
        final CameraController camera = view.getDefaultCamera();
        view.zoomTo(5f);
        waitFor("zoomTo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(view.getZoom() - 5) < 1e-3;
            }
        });
        view.zoomBy(1f);
        waitFor("zoomBy", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(view.getZoom() - 4) < 1e-3;
            }
        });
        view.rotateBy(30f);
        waitFor("rotateBy", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(camera.getBearingAngle() - 30) < 1e-3;
            }
        });
        view.setRotationAndTilt(90f, 20f);
        waitFor("setRotationAndTilt", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(camera.getBearingAngle() - 90) < 1e-3 && Math.abs(camera.getTiltAngle() - 20) < 1e-3;
            }
        });
        assertEquals(4, view.getZoom(), 1e-3);
    }
}
