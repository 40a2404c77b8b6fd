/*
 * Defines the style queries the map renderer makes: background color and image, navigation style
 * by name, and polygon and point styles chosen by layer name and feature. SourceType names where
 * an icon comes from.
 */
package com.midaza.gl.style2;

import com.midaza.gl.model.Feature;

/**
 * 地图样式描述
 */
public interface StyleProvider {

    enum SourceType {

        NONE,
        ONLINE,
        LOCAL;

        /**
         * Lowercase names match the "type" strings read from JSON; for example,
         * FeatureStyle.isValid compares a style's type to LOCAL's "local".
         */
        @Override
        public String toString() {
            String name;
            switch (this) {
                case ONLINE:
                    name = "online";
                    break;
                case LOCAL:
                    name = "local";
                    break;
                default:
                    name = "none";
                    break;
            }
            return name;
        }
    }

    int getBackgroundColor();

    StyleData.NavigationStyle getNavigationStyle(String name);

    StyleData.PolygonStyleData getPolygonStyle(String layer, Feature feature);

    StyleData.FeatureStyle getFeatureStyle(String layer, Feature feature);

    String getMapBackgroundImage();
}
