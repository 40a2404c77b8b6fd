package com.midaza.gl.view;

import com.midaza.gl.geometry.Coordinate;

/**
 * A convenient util class
 */
public class MapUtil {

    /**
     * Get the pixel length corresponding to a specific distance on the real world
     * @param mapView The current map view that is currently displaying
     * @param rangeLength The target distance in real world
     * @return The length in pixel on screen (unit in pixel)
     */
    public static float getPixelLengthFromRealDistance(MapView mapView, double rangeLength) {
        float pixelLength = 0f;
        if (mapView != null) {
            Coordinate point0 = mapView.screenCoordinate2WorldCoordinate(0.0F, mapView.getHeight() / 2.0F);
            Coordinate point1 = mapView.screenCoordinate2WorldCoordinate(100.0F, mapView.getHeight() / 2.0F);
            if (point0 != null && point1 != null) {
                // World distance covered by 100 screen pixels along the horizontal midline.
                double distance = Math.sqrt((point0.x - point1.x) * (point0.x - point1.x) + (point0.y - point1.y) * (point0.y - point1.y));
                // Pixels per world unit times the range; if 100 pixels span 50 units, a range of
                // 10 gives 20 pixels.
                pixelLength = (float)((100 / distance) * rangeLength);
            }
        }
        // Stays 0 when the view is null or either point cannot be converted.
        return pixelLength;
    }
}
