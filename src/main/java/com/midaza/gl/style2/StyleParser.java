/*
 * Turns the style JSON text into a LayerStyle with a background image and color plus frame, area,
 * area label, facility and navigation sections. It returns null for empty text, text that is not a
 * JSON object, or JSON without a mapBackgroundColor key, printing the JSONException in the last
 * two cases. Each section object is optional, and a missing one reaches its config constructor as
 * null.
 */
package com.midaza.gl.style2;

import android.graphics.Color;
import android.text.TextUtils;

import com.midaza.gl.style3.AreaStyleConfig;
import com.midaza.gl.style3.FillStyle;
import com.midaza.gl.style3.IconConfig;
import com.midaza.gl.style3.LabelStyleConfig;
import com.midaza.gl.style3.LayerStyle;
import com.midaza.gl.style3.LineStyle;

import org.json.JSONException;
import org.json.JSONObject;

class StyleParser {

    static LayerStyle parse(String styleJson) {
        LayerStyle layerStyle = null;
        if (!TextUtils.isEmpty(styleJson)) {
            LayerStyle parsedStyle = new LayerStyle();
            try {
                // json格式的样式转换为style
                JSONObject jsonObject = new JSONObject(styleJson);
                parsedStyle.setMapBackgroundImage(jsonObject.optString("mapBackgroundImage"));
                String color = jsonObject.getString("mapBackgroundColor");
                // A color string that Color.parseColor rejects is only printed, and parsing
                // continues. The background color then keeps whatever value a new LayerStyle
                // starts with.
                try {
                    parsedStyle.setMapBackgroundColor(Color.parseColor(color));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //地图边框配置
                JSONObject frameObject = jsonObject.optJSONObject("frame");
                // optJSONObject gives null for a missing or non-object "frame", and FillStyle
                // receives that null as it is.
                FillStyle fillStyle = new FillStyle(frameObject);
                parsedStyle.setFillStyle(fillStyle);

                //地图区域配置
                JSONObject areaObject = jsonObject.optJSONObject("area");
                // Given null, AreaStyleConfig parses nothing, so its default rule stays null and
                // every area lookup returns null; LabelStyleConfig below behaves the same way.
                AreaStyleConfig areaStyleConfig = new AreaStyleConfig(areaObject);
                parsedStyle.setAreaStyle(areaStyleConfig);

                //区域标识配置
                JSONObject areaTextObject = jsonObject.optJSONObject("areaText");
                LabelStyleConfig labelStyleConfig = new LabelStyleConfig(areaTextObject);
                parsedStyle.setLabelStyle(labelStyleConfig);

                //图标配置
                JSONObject facilityObject = jsonObject.optJSONObject("facility");
                IconConfig iconConfig = new IconConfig(facilityObject);
                parsedStyle.setFacilityStyle(iconConfig);

                //导航层配置
                JSONObject navigationLayerObject = jsonObject.optJSONObject("navigationLayer");
                LineStyle navigationLayerStyle = new LineStyle(navigationLayerObject);
                parsedStyle.setLineStyle(navigationLayerStyle);

                // 解析失败时返回 null
                layerStyle = parsedStyle;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return layerStyle;
    }
}
