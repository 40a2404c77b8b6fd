package com.midaza.gl.style3;

import android.graphics.Color;
import android.text.TextUtils;

import com.midaza.gl.util.ColorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 区域标签样式配置
 */
public class LabelStyleConfig {

    private LabelRule                   defaultRule;
    private List<LabelRule>             rules;
    private List<String>                keys;
    private HashMap<String, LabelRule>  ruleCache;

    public LabelStyleConfig() {
        reset();
    }

    public LabelStyleConfig(JSONObject source) {
        this();
        parse(source);
    }

    private void reset() {
        defaultRule = null;
        if (rules == null) {
            rules = new ArrayList<>();
        } else {
            rules.clear();
        }
        if (keys == null) {
            keys = new ArrayList<>();
        } else {
            keys.clear();
        }
        if (ruleCache == null) {
            ruleCache = new HashMap<>();
        } else {
            ruleCache.clear();
        }
    }

    /**
     * Same matching as AreaStyleConfig: the first value in order that some rule lists wins, and
     * within one value the first rule in file order wins. Only hits are cached; misses and empty
     * input return the default rule.
     */
    public LabelRule findRule(List<String> valueList, String ruleStr) {
        LabelRule rule = null;
        if (valueList == null || valueList.isEmpty()) {
            return defaultRule;
        }
        rule = ruleCache.get(ruleStr);
        if (rule == null) {
            for (String value : valueList) {
                if (!TextUtils.isEmpty(value)) {
                    for (LabelRule iRule : rules) {
                        if (iRule != null && iRule.keys.contains(value)) {
                            rule = iRule;
                            ruleCache.put(ruleStr, rule);
                            return rule;
                        }
                    }
                }
            }
            if (rule == null) {
                rule = defaultRule;
            }
        }
        return rule;
    }

    public List<String> getKeys() {
        return keys;
    }

    public void parse(JSONObject source) {
        if (source != null) {
            reset();
            // Created before the "default" object is read, so rules always have a base to fall
            // back to.
            defaultRule = new LabelRule();
            JSONObject dfjsonobject = source.optJSONObject("default");
            if (dfjsonobject != null) {
                defaultRule.visible = dfjsonobject.optBoolean("visible", true);
                // These values override the LabelRule constructor defaults, e.g. textSize 14 here
                // against 10 in the constructor.
                defaultRule.textSize =  dfjsonobject.optInt("textSize", 14);
                defaultRule.type = dfjsonobject.optString("type", "none");
                defaultRule.baseUrl = dfjsonobject.optString("baseUrl");
                defaultRule.iconField = dfjsonobject.optString("iconField", "logo");
                defaultRule.textField = dfjsonobject.optString("textField", "display");
                defaultRule.iconWidth = dfjsonobject.optInt("iconWidth", 15);
                defaultRule.iconHeight = dfjsonobject.optInt("iconHeight", 15);
                defaultRule.localIcon = dfjsonobject.optString("localIcon", "");
                defaultRule.anchorX = (float)dfjsonobject.optDouble("anchor_x", 0.5);
                defaultRule.anchorY = (float)dfjsonobject.optDouble("anchor_y", 0.5);
                // A failing foreground color is 0 and keeps the parsed background; a failing
                // background leaves both at 0.
                try {
                    defaultRule.backgroundColor = Color.parseColor(dfjsonobject.optString("backGroundColor"));
                    defaultRule.foregroundColor = Color.parseColor(dfjsonobject.optString("foreGroundColor"));
                } catch (Exception e) {
                    e.printStackTrace();
                    defaultRule.foregroundColor = 0;
                }
                // optBoolean with no fallback means a missing flag turns outlines off.
                defaultRule.enableOutLine = dfjsonobject.optBoolean("enableOutLine");
                if (defaultRule.enableOutLine) {
                    // A bad outline color also zeroes the width, even when the width itself was
                    // valid.
                    try {
                        defaultRule.outLineColor = Color.parseColor(dfjsonobject.optString("outLineColor"));
                        defaultRule.outLineWidth = (float) dfjsonobject.optDouble("outLineWidth", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        defaultRule.outLineColor = 0;
                        defaultRule.outLineWidth = 0;
                    }
                }
            }
            JSONObject styleSource = source.optJSONObject("style");
            if (styleSource != null) {
                JSONArray keyArray = styleSource.optJSONArray("keys");
                if (keyArray != null) {
                    for (int i = 0; i < keyArray.length(); i++) {
                        String str = keyArray.optString(i);
                        if (!TextUtils.isEmpty(str)) {
                            keys.add(str);
                        }
                    }
                }
                JSONArray valuesArray = styleSource.optJSONArray("values");
                if (valuesArray != null) {
                    for (int i = 0; i < valuesArray.length(); i++) {
                        JSONObject tempRuleSo = valuesArray.optJSONObject(i);
                        if (tempRuleSo != null) {
                            LabelRule tempRule = new LabelRule();
                            // An entry without a "key" array gets no keys, so it matches nothing.
                            JSONArray tmpkeyarr =tempRuleSo.optJSONArray("key");
                            for (int j = 0; tmpkeyarr != null && j < tmpkeyarr.length(); j++){
                                String str = tmpkeyarr.optString(j);
                                if (!TextUtils.isEmpty(str)){
                                    tempRule.keys.add(str);
                                }
                            }
                            tempRule.visible = tempRuleSo.optBoolean("visible", defaultRule.visible);
                            tempRule.textSize = tempRuleSo.optInt("textSize", defaultRule.textSize);
                            tempRule.type = tempRuleSo.optString("type", defaultRule.type);
                            tempRule.baseUrl = tempRuleSo.optString("baseUrl", defaultRule.baseUrl);
                            tempRule.iconField = tempRuleSo.optString("iconField", defaultRule.iconField);
                            tempRule.textField = tempRuleSo.optString("textField", defaultRule.textField);
                            tempRule.iconWidth = tempRuleSo.optInt("iconWidth", defaultRule.iconWidth);
                            tempRule.iconHeight = tempRuleSo.optInt("iconHeight", defaultRule.iconHeight);
                            // Rule colors go through ColorUtils with the default's color as
                            // fallback, unlike the try/catch used for the default.
                            tempRule.backgroundColor = ColorUtils.parseColor(tempRuleSo.optString("backGroundColor"), defaultRule.backgroundColor);
                            tempRule.foregroundColor = ColorUtils.parseColor(tempRuleSo.optString("foreGroundColor"), defaultRule.foregroundColor);
                            tempRule.enableOutLine = tempRuleSo.optBoolean("enableOutLine", defaultRule.enableOutLine);
                            tempRule.localIcon = tempRuleSo.optString("localIcon", defaultRule.localIcon);
                            tempRule.anchorX = (float)tempRuleSo.optDouble("anchor_x", defaultRule.anchorX);
                            tempRule.anchorY = (float)tempRuleSo.optDouble("anchor_y", defaultRule.anchorY);
                            // Outline width and color are taken only when this rule enables
                            // outlines; otherwise the constructor zeros stay, even if the default
                            // has outline values.
                            if (tempRule.enableOutLine) {
                                tempRule.outLineWidth = (float)tempRuleSo.optDouble("outLineWidth", defaultRule.outLineWidth);
                                tempRule.outLineColor = ColorUtils.parseColor(tempRuleSo.optString("outLineColor"), defaultRule.outLineColor);
                            }
                            rules.add(tempRule);
                        }
                    }
                }
            }
        }
    }

    /**
     * 单个样式配置规则实现细节
     */
    public class LabelRule {
        private List<String>   keys;
        private boolean     visible;
        private int         textSize;
        private String      type;
        private String      baseUrl;
        private String      iconField;
        private int         iconWidth;
        private int         iconHeight;
        private String      textField;
        private int       backgroundColor;
        private int       foregroundColor;

        private boolean     enableOutLine;
        private int         outLineColor;
        private float       outLineWidth;
        private String      localIcon;

        private float       anchorX;    //默认0.5
        private float       anchorY;    //默认0.5

        /**
         * Built-in values used when no config is given: textSize 10, 15x15 icons, empty strings,
         * centred anchors.
         */
        LabelRule() {
            keys                = new ArrayList<>();
            visible             = true;
            textSize            = 10;
            iconWidth           = 15;
            iconHeight          = 15;
            type                = "";
            baseUrl             = "";
            iconField           = "";
            textField           = "";
            backgroundColor     = 0;
            foregroundColor     = 0;
            enableOutLine       = false;
            outLineColor        = 0;
            outLineWidth        = 0;
            localIcon           = "";
            anchorX             = 0.5F;
            anchorY             = 0.5F;
        }

        public boolean isVisible() {
            return visible;
        }
        public int getTextSize(){
            return textSize;
        }
        public String getType(){
            return type;
        }
        public String getBaseUrl(){
            return baseUrl;
        }
        public String getIconField(){
            return iconField;
        }

        public String getTextField(){
            return textField;
        }
        public int getIconWidth(){
            return iconWidth;
        }
        public int getIconHeight(){
            return iconHeight;
        }

        public int getBackgroundColor(){
            return backgroundColor;
        }
        public int getForegroundColor(){
            return foregroundColor;
        }

        public boolean isOutLineEnabled() {
            return enableOutLine;
        }

        public int getOutLineColor() {
            return outLineColor;
        }
        public float getOutLineWidth(){
            return outLineWidth;
        }

        public String getLocalIcon() {
            return localIcon;
        }

        public float getAnchorX() {
            return anchorX;
        }

        public float getAnchorY() {
            return anchorY;
        }
    }


}
