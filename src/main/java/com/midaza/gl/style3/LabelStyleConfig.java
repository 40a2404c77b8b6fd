/*
 * Holds the area label rules parsed from the "areaText" JSON object and picks the rule for a
 * feature, matching the same way as the area fill config. parse reads a default rule from
 * "default", the property key names from style.keys, and one rule per style.values entry, with
 * each unset field falling back to the default rule. findRule tests the caller's values against
 * each rule's key list, caches hits under the caller's key and otherwise returns the default rule.
 * StyleManager copies the chosen rule field by field into a FeatureStyle. parse must receive a
 * non-null source first; until then findRule returns null.
 */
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

    /**
     * Null until parse gets a non-null source; from then on it is always set.
     */
    private LabelRule                   defaultRule;
    private List<LabelRule>             rules;
    /**
     * Property names whose feature values StyleManager collects to choose a label rule.
     */
    private List<String>                keys;
    /**
     * Maps a joined value string such as "shop_" to the first rule it matched; misses are not
     * stored, so they rescan every time.
     */
    private HashMap<String, LabelRule>  ruleCache;

    public LabelStyleConfig() {
        reset();
    }

    public LabelStyleConfig(JSONObject source) {
        this();
        parse(source);
    }

    /**
     * Clears the existing collections in place, so a list handed out by getKeys before a re-parse
     * shows the new keys.
     */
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
     * Tries the values in list order and, for each value, the rules in file order; the first rule
     * whose keys contain the value wins. For example, values [hall, 1F] with rule A keys [1F] and
     * rule B keys [hall] give B. A null or empty list, or no match, gives the default rule.
     */
    public LabelRule findRule(List<String> valueList, String cacheKey) {
        LabelRule rule = null;
        if (valueList == null || valueList.isEmpty()) {
            return defaultRule;
        }
        rule = ruleCache.get(cacheKey);
        if (rule == null) {
            for (String value : valueList) {
                if (!TextUtils.isEmpty(value)) {
                    for (LabelRule iRule : rules) {
                        if (iRule != null && iRule.keys.contains(value)) {
                            rule = iRule;
                            ruleCache.put(cacheKey, rule);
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

    /**
     * A null source leaves the object unchanged; a non-null one first discards earlier rules, keys
     * and cached matches.
     */
    public void parse(JSONObject source) {
        if (source != null) {
            reset();
            // Created before the "default" check, so without a "default" object the rule keeps
            // constructor values, for example textSize 10. When "default" exists but lacks
            // textSize, the fallback is 14.
            defaultRule = new LabelRule();
            JSONObject defaultJson = source.optJSONObject("default");
            if (defaultJson != null) {
                defaultRule.visible = defaultJson.optBoolean("visible", true);
                defaultRule.textSize =  defaultJson.optInt("textSize", 14);
                // The fallback "none" is the same text as SourceType.NONE's toString.
                defaultRule.type = defaultJson.optString("type", "none");
                defaultRule.baseUrl = defaultJson.optString("baseUrl");
                defaultRule.iconField = defaultJson.optString("iconField", "logo");
                defaultRule.textField = defaultJson.optString("textField", "display");
                defaultRule.iconWidth = defaultJson.optInt("iconWidth", 15);
                defaultRule.iconHeight = defaultJson.optInt("iconHeight", 15);
                defaultRule.localIcon = defaultJson.optString("localIcon", "");
                defaultRule.anchorX = (float)defaultJson.optDouble("anchor_x", 0.5);
                defaultRule.anchorY = (float)defaultJson.optDouble("anchor_y", 0.5);
                // A failing foreground color is 0 and keeps the parsed background; a failing
                // background leaves both at 0.
                try {
                    // Color.parseColor throws on text it cannot read, which sends control to the
                    // catch below.
                    defaultRule.backgroundColor = Color.parseColor(defaultJson.optString("backGroundColor"));
                    defaultRule.foregroundColor = Color.parseColor(defaultJson.optString("foreGroundColor"));
                } catch (Exception e) {
                    e.printStackTrace();
                    defaultRule.foregroundColor = 0;
                }
                // Without a fallback, optBoolean gives false when the key is absent, so the
                // default outline is off unless it is set.
                defaultRule.enableOutLine = defaultJson.optBoolean("enableOutLine");
                if (defaultRule.enableOutLine) {
                    // An unreadable outline color resets both outline color and width to 0, even
                    // when a valid width was given.
                    try {
                        defaultRule.outLineColor = Color.parseColor(defaultJson.optString("outLineColor"));
                        defaultRule.outLineWidth = (float) defaultJson.optDouble("outLineWidth", 0);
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
                // Each object in "values" becomes one rule; entries that are not objects are
                // skipped.
                JSONArray valuesArray = styleSource.optJSONArray("values");
                if (valuesArray != null) {
                    for (int i = 0; i < valuesArray.length(); i++) {
                        JSONObject ruleJson = valuesArray.optJSONObject(i);
                        if (ruleJson != null) {
                            LabelRule rule = new LabelRule();
                            // An entry without a "key" array gets no keys, so it matches nothing.
                            JSONArray ruleKeys =ruleJson.optJSONArray("key");
                            for (int j = 0; ruleKeys != null && j < ruleKeys.length(); j++){
                                String str = ruleKeys.optString(j);
                                if (!TextUtils.isEmpty(str)){
                                    rule.keys.add(str);
                                }
                            }
                            // Every field falls back to the parsed default rule, so an entry needs
                            // to set only what differs from "default".
                            rule.visible = ruleJson.optBoolean("visible", defaultRule.visible);
                            rule.textSize = ruleJson.optInt("textSize", defaultRule.textSize);
                            rule.type = ruleJson.optString("type", defaultRule.type);
                            rule.baseUrl = ruleJson.optString("baseUrl", defaultRule.baseUrl);
                            rule.iconField = ruleJson.optString("iconField", defaultRule.iconField);
                            rule.textField = ruleJson.optString("textField", defaultRule.textField);
                            rule.iconWidth = ruleJson.optInt("iconWidth", defaultRule.iconWidth);
                            rule.iconHeight = ruleJson.optInt("iconHeight", defaultRule.iconHeight);
                            // Value-entry colors go through ColorUtils, with the default's color
                            // as the second argument, while the default rule itself uses
                            // Color.parseColor directly.
                            rule.backgroundColor = ColorUtils.parseColor(ruleJson.optString("backGroundColor"), defaultRule.backgroundColor);
                            rule.foregroundColor = ColorUtils.parseColor(ruleJson.optString("foreGroundColor"), defaultRule.foregroundColor);
                            rule.enableOutLine = ruleJson.optBoolean("enableOutLine", defaultRule.enableOutLine);
                            rule.localIcon = ruleJson.optString("localIcon", defaultRule.localIcon);
                            rule.anchorX = (float)ruleJson.optDouble("anchor_x", defaultRule.anchorX);
                            rule.anchorY = (float)ruleJson.optDouble("anchor_y", defaultRule.anchorY);
                            // Outline values are read only when the outline is enabled. A rule
                            // that inherits enableOutLine true but gives no width takes the
                            // default's width; a rule with its outline off keeps 0 and 0.
                            if (rule.enableOutLine) {
                                rule.outLineWidth = (float)ruleJson.optDouble("outLineWidth", defaultRule.outLineWidth);
                                rule.outLineColor = ColorUtils.parseColor(ruleJson.optString("outLineColor"), defaultRule.outLineColor);
                            }
                            rules.add(rule);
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
        /**
         * Feature property values that select this rule, matched by exact string equality in
         * findRule.
         */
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
         * These values stand wherever parse finds no "default" object; when one exists, parse
         * overwrites every field except keys from it.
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
