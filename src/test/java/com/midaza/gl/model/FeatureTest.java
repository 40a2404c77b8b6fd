/*
 * Checks two things about features parsed from GeoJSON text. The area comparator must order
 * polygons whose areas are fractional. A point feature reads its radius from its properties, and
 * its center, which the JSON lacks, comes back as the origin.
 */
package com.midaza.gl.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeatureTest {

    /**
     * A closed square from (0,0) with the given side, so its area is the side squared: 0.81, 0.25
     * and 1.44 for the sides used below.
     */
    private static Feature square(String id, double side) {
        return Feature.fromJson("{\"type\":\"Feature\",\"properties\":{\"id\":\"" + id + "\"},\"geometry\":"
                + "{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[" + side + ",0],[" + side + "," + side
                + "],[0," + side + "],[0,0]]]}}");
    }

    @Test
    public void areaOrderHoldsForFractionalAreas() {
        List<Feature> features = new ArrayList<>(Arrays.asList(square("b", 0.9), square("a", 0.5), square("c", 1.2)));

        Collections.sort(features, Feature.COMPARATOR_AREA);

        // Ascending by area: a (0.25), b (0.81), c (1.44).
        assertEquals("a b c", features.get(0).getId() + " " + features.get(1).getId() + " " + features.get(2).getId());
    }

    @Test
    public void radiusIsReadFromItsJsonTextAndAMissingCenterIsTheOrigin() {
        Feature circle = Feature.fromJson("{\"type\":\"Feature\",\"properties\":{\"radius\":2.5},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[3,4]}}");

        // The radius must be exactly 2.5, with no tolerance.
        assertEquals(2.5, circle.getRadius(), 0);
        // no "center" property: (0, 0), on every call
        assertEquals(0, circle.getCenter().x, 0);
        assertEquals(0, circle.getCenter().y, 0);
    }
}
