/*
 * Loads a JSON style file once and answers style queries for map layers and features. The
 * constructor reads the file from app assets, falling back to the file-system path, and hands the
 * text to StyleParser. The resulting LayerStyle is the only state that all queries share, and it
 * is null when the JSON could not be parsed. Polygon queries go either to the single frame fill
 * style or to per-feature area rules. Feature queries go to label rules or to facility icon rules.
 * Every rule lookup gathers the feature's values for the configured keys, joins them with
 * underscores into a cache key, and passes both to that config's findRule.
 */
package com.midaza.gl.style2;

import android.content.Context;
import android.text.TextUtils;

import com.midaza.gl.style3.AreaStyleConfig;
import com.midaza.gl.style3.FillStyle;
import com.midaza.gl.style3.IconConfig;
import com.midaza.gl.style3.LabelStyleConfig;
import com.midaza.gl.style3.LayerStyle;
import com.midaza.gl.style3.LineStyle;
import com.midaza.gl.util.FileUtils;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.model.Feature;

import java.io.FileNotFoundException;
import java.nio.channels.FileLockInterruptionException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class StyleManager implements StyleProvider {

    /**
     * Null when parsing failed; every query then returns null, 0xFFFFFF or an empty string instead
     * of throwing.
     */
    private LayerStyle style;

    /**
     * Throws IllegalArgumentException for an empty path, a missing file or a null read, and
     * RuntimeException when the file read is interrupted by a FileLockInterruptionException.
     */
    StyleManager(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("StyleManager : filePath not allow empty");
        }
        String styleJson = null;
        // Any exception from the asset read, not only a missing asset, sends control to the
        // file-system attempt with the same path.
        try {
            styleJson = FileUtils.readAssetFile(context, path);
        } catch (Exception e) {
            try {
                styleJson = FileUtils.readSdFile(path);
            } catch (FileNotFoundException e1) {
                throw new IllegalArgumentException("StyleManager : file not found");
            } catch (FileLockInterruptionException e1) {
                throw new RuntimeException("StyleManager : file can not read");
            }
        }
        // A read that returns null instead of throwing is rejected here.
        if (styleJson == null) {
            throw new IllegalArgumentException("StyleManager : file read failed");
        }
        // Bad JSON does not throw here; StyleParser returns null, which leaves style null.
        style = StyleParser.parse(styleJson);
    }

    //获取区域类样式。
    private StyleData.PolygonStyleData areaStyleOf(Feature feature) {
        // Returns null when there is no feature, no parsed style or no matching rule; otherwise it
        // copies the chosen area rule into a new PolygonStyleData.
        if (feature == null || style == null) return null;
        StyleData.PolygonStyleData styleData = null;
        AreaStyleConfig areaStyleConfig = style.getAreaStyle();
        if (areaStyleConfig != null) {
            List<String> allKeys = areaStyleConfig.getKeys();
            AreaStyleConfig.AreaRule areaRule;
            Map<String, Object> propertiesMap = feature.getProperties();
            // A feature with no properties skips key collection and gets the default rule, because
            // findRule returns the default for a null list.
            if (propertiesMap == null || propertiesMap.isEmpty()) {
                areaRule = areaStyleConfig.findRule(null, "");
            } else {
                // Values are collected in key order, skipping empty keys and missing or empty
                // values. For example, keys [type, floor] with type=shop and floor absent give the
                // list [shop] and the cache key "shop_".
                StringBuilder stringBuilder = new StringBuilder();
                List<String> valueList = new ArrayList<>();
                for (String key : allKeys) {
                    if (!TextUtils.isEmpty(key)) {
                        String value = feature.getStringProperty(key);
                        if (!TextUtils.isEmpty(value)) {
                            valueList.add(value);
                            stringBuilder.append(value).append("_");
                        }
                    }
                }
                areaRule = areaStyleConfig.findRule(valueList, stringBuilder.toString());
            }
            if (areaRule != null) {
                styleData = new StyleData.PolygonStyleData();
                styleData.visible = areaRule.isVisible();
                styleData.height = areaRule.getHeight();
                styleData.fillColor = areaRule.getFillColor();
                styleData.enableOutLine = areaRule.isOutLineEnabled();
                styleData.outLineColor = areaRule.getOutLineColor();
                // Every area gets width 1, because AreaRule has no width getter to copy from.
                styleData.outLineWidth = 1;
            }
        }
        return styleData;
    }

    //获取区域类标签样式。
    private StyleData.FeatureStyle areaTextStyleOf(Feature feature) {
        // Same lookup as areaStyleOf, but against the label config. It copies every label field:
        // text size, source type, icon fields and size, colors, outline and anchors.
        if (feature == null || style == null) return null;
        StyleData.FeatureStyle styleData = null;
        LabelStyleConfig labelStyleConfig = style.getLabelStyle();
        if (labelStyleConfig != null) {
            List<String> allKeys = labelStyleConfig.getKeys();
            LabelStyleConfig.LabelRule labelRule;
            Map<String, Object> propertiesMap = feature.getProperties();
            if (propertiesMap == null || propertiesMap.isEmpty()) {
                labelRule = labelStyleConfig.findRule(null, "");
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                List<String> valueList = new ArrayList<>();
                for (String key : allKeys) {
                    if (!TextUtils.isEmpty(key)) {
                        String value = feature.getStringProperty(key);
                        if (!TextUtils.isEmpty(value)) {
                            valueList.add(value);
                            stringBuilder.append(value).append("_");
                        }
                    }
                }
                labelRule = labelStyleConfig.findRule(valueList, stringBuilder.toString());
            }
            if (labelRule != null) {
                styleData = new StyleData.FeatureStyle();
                styleData.visible = labelRule.isVisible();
                styleData.textSize = labelRule.getTextSize();
                styleData.type = labelRule.getType();
                styleData.baseUrl = labelRule.getBaseUrl();
                styleData.textField = labelRule.getTextField();
                styleData.iconField = labelRule.getIconField();
                styleData.iconWidth = labelRule.getIconWidth();
                styleData.iconHeight = labelRule.getIconHeight();
                styleData.backgroundColor = labelRule.getBackgroundColor();
                styleData.foregroundColor = labelRule.getForegroundColor();
                styleData.enableOutLine = labelRule.isOutLineEnabled();
                styleData.outLineColor = labelRule.getOutLineColor();
                styleData.outLineWidth = labelRule.getOutLineWidth();
                styleData.localIcon = labelRule.getLocalIcon();
                styleData.anchorX = labelRule.getAnchorX();
                styleData.anchorY = labelRule.getAnchorY();
            }
        }
        return styleData;
    }


    /**
     * Not per feature: copies the single FillStyle with no rule lookup, or returns null when the
     * style has none.
     */
    private StyleData.PolygonStyleData frameStyle() {
        if (style == null) return null;
        StyleData.PolygonStyleData styleData = null;
        FillStyle fillStyle = style.getFillStyle();
        if (fillStyle != null) {
            styleData = new StyleData.PolygonStyleData();
            styleData.visible = fillStyle.isVisible();
            styleData.height = fillStyle.getHeight();
            styleData.fillColor = fillStyle.getFillColor();
            styleData.outLineColor = fillStyle.getOutlineColor();
            styleData.outLineWidth = fillStyle.getOutlineWidth();
            styleData.enableOutLine = fillStyle.isOutlineEnabled();
        }
        return styleData;
    }

    //获取设施类图标样式。
    private StyleData.FeatureStyle facilityStyleOf(Feature feature) {
        // Same lookup against the facility icon config. Only icon fields are copied, so textSize,
        // colors and outline keep FeatureStyle's zero defaults and textField stays "display".
        if (feature == null || style == null) return null;
        StyleData.FeatureStyle styleData = null;
        IconConfig iconConfig = style.getFacilityStyle();
        if (iconConfig != null) {
            List<String> allKeys = iconConfig.getKeys();
            IconConfig.IconRule iconRule;
            Map<String, Object> propertiesMap = feature.getProperties();
            if (propertiesMap == null || propertiesMap.isEmpty()) {
                iconRule = iconConfig.findRule(null, "");
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                List<String> valueList = new ArrayList<>();
                for (String key : allKeys) {
                    if (!TextUtils.isEmpty(key)) {
                        String value = feature.getStringProperty(key);
                        if (!TextUtils.isEmpty(value)) {
                            valueList.add(value);
                            stringBuilder.append(value).append("_");
                        }
                    }
                }
                iconRule = iconConfig.findRule(valueList, stringBuilder.toString());
            }
            if (iconRule != null) {
                styleData = new StyleData.FeatureStyle();
                styleData.visible = iconRule.isVisible();
                styleData.type = iconRule.getType();
                styleData.baseUrl = iconRule.getBaseUrl();
                styleData.iconField = iconRule.getIconField();
                styleData.iconWidth = iconRule.getIconWidth();
                styleData.iconHeight = iconRule.getIconHeight();
                styleData.localIcon = iconRule.getLocalIcon();
                styleData.anchorX = iconRule.getAnchorX();
                styleData.anchorY = iconRule.getAnchorY();
            }
        }
        return styleData;
    }


    @Override
    public int getBackgroundColor() {
        // Fallback used when no style was parsed. Read as an ARGB int it has no alpha byte, so
        // alpha is 0.
        return style != null ? style.getMapBackgroundColor() : 0xFFFFFF;
    }

    @Override
    public StyleData.NavigationStyle getNavigationStyle(String name) {
        // Returns one NavigationStyle built from the single LineStyle; the name is passed to each
        // getter, which picks the values for that element.
        if (style == null) return null;
        StyleData.NavigationStyle styleData = null;
        LineStyle lineStyle = style.getLineStyle();
        if (lineStyle != null) {
            styleData = new StyleData.NavigationStyle();
            styleData.color = lineStyle.getColor(name);
            styleData.width = lineStyle.getWidth(name);
            styleData.height = lineStyle.getHeight(name);
            styleData.image = lineStyle.getImage(name);
        }
        return styleData;
    }

    /**
     * An empty or null layer name also gets the frame style, like names starting with "frame";
     * every other layer goes to the area rules.
     */
    @Override
    public StyleData.PolygonStyleData getPolygonStyle(String layer, Feature feature) {
        //frame 开头为地图边框
        if (StringUtils.isEmpty(layer) || layer.startsWith("frame")) {
            return frameStyle();
        } else {
            return areaStyleOf(feature);
        }
    }

    /**
     * Only the exact layer name "areaText" uses label rules; every other name, null included, uses
     * facility icon rules.
     */
    @Override
    public StyleData.FeatureStyle getFeatureStyle(String layer, Feature feature) {
        if (StringUtils.equals("areaText", layer)) {
            return areaTextStyleOf(feature);
        } else {
            return facilityStyleOf(feature);
        }
    }

    @Override
    public String getMapBackgroundImage() {
        // Returns an empty string, not null, when no style was parsed.
        return style != null ? style.getMapBackgroundImage() : "";
    }
}
