package com.midaza.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.midaza.gl.model.Feature;
import com.midaza.gl.style2.StyleData;
import com.midaza.gl.style2.StyleProvider;
import com.midaza.gl.util.BitmapLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapEngineStyleTest {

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
        assertEquals(3, new HashSet<>(Arrays.asList(toilet.localIcon, lift.localIcon, other.localIcon)).size());
        StyleData.LabelInfo navigation = style.getNavigationStyle("route");
        assertEquals(3f, navigation.offsetX, 0f);

        // every image the style names ships as an asset that decodes
        for (String image : new String[]{style.getMapBackgroundImage(), toilet.localIcon, lift.localIcon,
                other.localIcon, navigation.text}) {
            assertNotNull(image, BitmapLoader.loadFromAssets(context, image));
        }
    }

    @Test
    public void loadStyleOfAMissingFileKeepsTheOldProvider() {
        Context context = RuntimeEnvironment.getApplication();
        MapEngine.loadStyle(context, "kept", "style.json");
        StyleProvider old = MapEngine.getStyleManager("kept");

        MapEngine.loadStyle(context, "kept", "no-such-style.json");

        assertNotNull(old);
        assertSame(old, MapEngine.getStyleManager("kept"));
    }
}
