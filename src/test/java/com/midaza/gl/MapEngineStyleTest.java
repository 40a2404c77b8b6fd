/*
 * Robolectric tests of how the map engine loads named styles and how a map view uses one. Each
 * test starts the engine or loads a style under a name, reads it back through getStyleManager, and
 * checks colours, widths, text fields and icons for sample features built by the feature helper.
 * Styles come either from the default asset or from JSON files written to the cache directory. The
 * last test reads the renderer's clear colour on the GL thread to show that a named style reaches
 * drawing.
 */
package com.midaza.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.midaza.gl.maps.MapTestHost;
import com.midaza.gl.model.Feature;
import com.midaza.gl.style2.StyleData;
import com.midaza.gl.style2.StyleProvider;
import com.midaza.gl.util.BitmapLoader;
import com.midaza.gl.view.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MapEngineStyleTest {

    /**
     * Builds a feature whose category id is the only property that matters to these lookups; the
     * keyed style sections declare categoryid as their key, as the partial JSON below shows.
     */
    private static Feature feature(String categoryId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("categoryid", categoryId);
        properties.put("display", "Pharmacy");
        Feature feature = new Feature();
        feature.setProperties(properties);
        return feature;
    }

    @Test
    public void startLoadsTheDefaultStyleAssetWithItsSectionsAndImages() {
        Context context = RuntimeEnvironment.getApplication();
        MapEngine.start(context, "key");
        StyleProvider style = MapEngine.getStyleManager(MapEngine.DEFAULT_STYLE_NAME);

        assertNotNull(style);
        assertEquals(Color.parseColor("#EEEEE4"), style.getBackgroundColor());
        assertEquals(2f, style.getPolygonStyle("frame", null).outLineWidth, 0f);
        // Area, label and facility lookups take a feature, so the answer depends on its category
        // id; frame is asked with a null feature and still yields a width.
        StyleData.PolygonStyleData area = style.getPolygonStyle("area", feature("13002000"));
        assertEquals(Color.parseColor("#BBDEFB"), area.fillColor);
        assertEquals(2f, area.height, 0f);
        StyleData.FeatureStyle label = style.getFeatureStyle("areaText", feature("13002000"));
        assertEquals("display", label.textField);
        assertEquals(Color.parseColor("#333333"), label.foregroundColor);
        StyleData.FeatureStyle toilet = style.getFeatureStyle("facility", feature("24001000"));
        StyleData.FeatureStyle lift = style.getFeatureStyle("facility", feature("24091000"));
        StyleData.FeatureStyle other = style.getFeatureStyle("facility", feature("24005000"));
        assertTrue(toilet.isValid() && lift.isValid() && other.isValid());
        // Each of the three facility categories resolves to its own icon, so the set of their
        // names has exactly 3 members.
        assertEquals(3, new HashSet<>(Arrays.asList(toilet.localIcon, lift.localIcon, other.localIcon)).size());
        StyleData.NavigationStyle navigation = style.getNavigationStyle("route");
        assertEquals(3f, navigation.width, 0f);

        // every image the style names ships as an asset that decodes
        for (String image : new String[]{style.getMapBackgroundImage(), toilet.localIcon, lift.localIcon,
                other.localIcon, navigation.image}) {
            // The image name is the assertion message, so a failure names the asset that did not
            // decode.
            assertNotNull(image, BitmapLoader.loadFromAssets(context, image));
        }
    }

    @Test
    public void loadStyleOfAMissingFileKeepsTheOldProvider() {
        Context context = RuntimeEnvironment.getApplication();
        MapEngine.loadStyle(context, "kept", "style.json");
        StyleProvider old = MapEngine.getStyleManager("kept");

        // Loading a file that does not exist, under a name already registered, must leave the
        // earlier provider in place rather than replace or drop it.
        MapEngine.loadStyle(context, "kept", "no-such-style.json");

        assertNotNull(old);
        assertSame(old, MapEngine.getStyleManager("kept"));
    }

    @Test
    public void valueEntriesWithoutKeysMatchNothingAndALineWithoutColourIsOpaqueGreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "partial.json");
        FileWriter writer = new FileWriter(file);
        // The area and areaText sections each put a value entry with no key before the keyed one.
        // The assertions expect the keyed entry for 13002000 to win, so the keyless entry matches
        // nothing. The navigation layer gives a width but no colour.
        writer.write("{\"mapBackgroundColor\":\"#336699\","
                + "\"area\":{\"style\":{\"keys\":[\"categoryid\"],\"values\":[{\"fillColor\":\"#000000\"},"
                + "{\"key\":[\"13002000\"],\"fillColor\":\"#BBDEFB\"}]}},"
                + "\"areaText\":{\"style\":{\"keys\":[\"categoryid\"],\"values\":[{\"textSize\":30},"
                + "{\"key\":[\"13002000\"],\"textSize\":20}]}},"
                + "\"navigationLayer\":{\"default\":{\"width\":3}}}");
        writer.close();

        MapEngine.loadStyle(context, "partial", file.getPath());
        StyleProvider style = MapEngine.getStyleManager("partial");

        assertEquals(Color.parseColor("#BBDEFB"), style.getPolygonStyle("area", feature("13002000")).fillColor);
        assertEquals(20, style.getFeatureStyle("areaText", feature("13002000")).textSize);
        // With no colour in the navigation layer, the route style falls back to Color.GREEN, which
        // is fully opaque.
        assertEquals(Color.GREEN, style.getNavigationStyle(null).color);
    }

    @Test
    public void aMapViewBuiltWithANamedStyleDrawsWithThatStyle() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapEngine.start(activity, "key");
        File file = new File(activity.getCacheDir(), "night.json");
        FileWriter writer = new FileWriter(file);
        writer.write("{\"mapBackgroundColor\":\"#336699\"}");
        writer.close();
        MapEngine.loadStyle(activity, "night", file.getPath());

        // The constructor that takes a style name binds this view to the night style loaded just
        // above, not to the default.
        final MapView view = new MapView("night", activity);
        activity.setContentView(view);
        // the colour the renderer clears each frame with, read on the GL thread once it is made
        final float[][] clear = new float[1][];
        // waitFor runs the main looper until the callable returns true; each try queues one read
        // on the GL thread, so the renderer is never read mid-frame.
        MapTestHost.waitFor("the background", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                clear[0] = MapTestHost.onGlThread(view, new Callable<float[]>() {
                    @Override
                    public float[] call() throws Exception {
                        // Reads the renderer's private maskLayer by reflection. It is null until
                        // the renderer has built it, and a null keeps the wait going.
                        Object mask = MapTestHost.field(MapTestHost.field(view, "renderer"), "maskLayer");
                        return mask == null ? null : new float[]{(Float) MapTestHost.field(mask, "red"),
                                (Float) MapTestHost.field(mask, "green"), (Float) MapTestHost.field(mask, "blue")};
                    }
                });
                return clear[0] != null;
            }
        });
        // The view comes off screen first, so its GL thread has stopped before onDestroy releases
        // the layers on this thread.
        MapTestHost.offScreen(view);
        view.onDestroy();
        // #336699 splits into 0x33, 0x66 and 0x99, which divided by 255 give 0.2, 0.4 and 0.6;
        // these are the clear colour's components, checked to within 0.001.
        assertEquals(0x33 / 255f, clear[0][0], 1e-3f);
        assertEquals(0x66 / 255f, clear[0][1], 1e-3f);
        assertEquals(0x99 / 255f, clear[0][2], 1e-3f);
    }
}
