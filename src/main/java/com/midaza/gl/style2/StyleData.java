/*
 * Plain mutable holders for the style values that StyleManager copies out of the parsed rules:
 * polygon fill and outline, point icon and label settings, and navigation line look.
 * PolygonStyleData has value equality, so two polygons with the same look compare equal.
 * FeatureStyle can check whether its icon settings are usable before drawing.
 */
package com.midaza.gl.style2;

import com.midaza.gl.util.StringUtils;

public class StyleData {

    /**
     * 要素样式数据
     */
    public static class PolygonStyleData {
        public boolean visible;
        public float height;
        public int fillColor;

        public boolean enableOutLine;
        public int outLineColor;
        public float outLineWidth;

        /**
         * Floats are compared with Float.compare, so two NaN heights count as equal, while 0.0 and
         * -0.0 do not.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof PolygonStyleData) {
                PolygonStyleData that = (PolygonStyleData) o;
                return visible == that.visible &&
                        Float.compare(that.height, height) == 0 &&
                        fillColor == that.fillColor &&
                        enableOutLine == that.enableOutLine &&
                        outLineColor == that.outLineColor &&
                        Float.compare(that.outLineWidth, outLineWidth) == 0;
            }
            return false;
        }

        /**
         * Mixes the same six fields as equals with factor 31. A zero float of either sign adds 0,
         * because -0.0f != +0.0f is false, so objects that are equal always get equal hashes.
         */
        @Override
        public int hashCode() {
            int result = (visible ? 1 : 0);
            result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
            result = 31 * result + fillColor;

            result = 31 * result + (enableOutLine ? 1 : 0);
            result = 31 * result + outLineColor;
            result = 31 * result + (outLineWidth != +0.0f ? Float.floatToIntBits(outLineWidth) : 0);
            return result;
        }

        @Override
        public String toString() {
            return "PolygonStyleData{" +
                    "visible=" + visible +
                    ", height=" + height +
                    ", fillColor=" + fillColor +
                    ", enableOutLine=" + enableOutLine +
                    ", outLineColor=" + outLineColor +
                    ", outLineWidth=" + outLineWidth +
                    '}';
        }
    }

    /**
     * 点样式
     */
    public static class FeatureStyle {
        public boolean visible;
        public int textSize;
        public String type;
        public String baseUrl;
        /**
         * These field-name defaults hold only until StyleManager overwrites them from a rule;
         * facility styles never overwrite textField, so it stays "display".
         */
        public String textField = "display";
        public String iconField = "logo";
        public int iconWidth;
        public int iconHeight;
        public int backgroundColor;
        public int foregroundColor;
        public boolean enableOutLine;
        public int outLineColor;
        public float outLineWidth;
        public String localIcon;
        public float anchorX = 0.5F;
        public float anchorY = 0.5F;

        /**
         * 数据是否有效
         */
        public boolean isValid() {
            return iconWidth > 0 && iconHeight > 0
                    && (!StringUtils.equals(type, StyleProvider.SourceType.LOCAL.toString()) || !StringUtils.isEmpty(localIcon));
        }
    }

    /**
     * 导航标签数据
     */
    public static class NavigationStyle {
        public int color;
        public float width;
        public float height;
        public String image;
    }

}
