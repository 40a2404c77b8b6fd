/*
 * Holds the area fill rules parsed from the "area" JSON object and picks the rule for a feature.
 * parse fills a default rule from "default", the property key names from style.keys, and one rule
 * per entry of style.values, with each unset field falling back to the default rule. findRule
 * matches the caller's property values against each rule's own key list and caches hits by the
 * caller's cache key. parse must receive a non-null source first; until then findRule returns
 * null.
 */
package com.midaza.gl.style3;

import android.text.TextUtils;

import com.midaza.gl.util.ColorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 区域样式配置
 */
public class AreaStyleConfig {

    /**
     * Null until parse gets a non-null source; from then on it is always set, even without a
     * "default" object.
     */
    private AreaRule defaultRule;
    private List<AreaRule> rules;
    /**
     * Property names whose feature values StyleManager collects; rules are matched against those
     * values, not against these names.
     */
    private List<String> keys;
    /**
     * Maps a joined value string to the first rule it matched. Only hits are stored, so a feature
     * that falls to the default rule rescans the rules on every lookup.
     */
    private HashMap<String, AreaRule> ruleCache;

    public AreaStyleConfig() {
        reset();
    }

    public AreaStyleConfig(JSONObject source) {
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
     * whose keys contain the value wins. For example, values [shop, 2F] with rule A keys [2F] and
     * rule B keys [shop] give B, because shop is tried first.
     */
    public AreaRule findRule(List<String> valueList, String cacheKey) {
        AreaRule rule = null;
        // A null or empty list returns the default rule without touching the cache.
        if (valueList == null || valueList.isEmpty()) {
            return defaultRule;
        }
        rule = ruleCache.get(cacheKey);
        if (rule == null) {
            for (String value : valueList) {
                if (!TextUtils.isEmpty(value)) {
                    for (AreaRule iRule : rules) {
                        if (iRule != null && iRule.keys.contains(value)) {
                            rule = iRule;
                            ruleCache.put(cacheKey, rule);
                            return rule;
                        }
                    }
                }
            }
            // A miss falls back to the default rule, possibly null, and is not cached.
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
            // 默认值
            JSONObject defaultJson = source.optJSONObject("default");
            // Built before the "default" check, so a source without "default" still gets
            // constructor values: visible, height 0, fill 0xFFFFFF, no outline, width 1.
            defaultRule = new AreaRule();
            if (defaultJson != null) {
                defaultRule.visible = defaultJson.optBoolean("visible", true);
                defaultRule.height = (float) defaultJson.optDouble("height", 0);
                defaultRule.fillColor = ColorUtils.parseColor(defaultJson.optString("fillColor"), 0xFFFFFF);
                defaultRule.enableOutLine = defaultJson.optBoolean("enableOutLine", false);

                // Outline color and width are read only when the outline is enabled; otherwise
                // they keep the constructor values 0 and 1.
                if (defaultRule.enableOutLine) {
                    defaultRule.outLineColor = ColorUtils.parseColor(defaultJson.optString("outLineColor"), 0);
                    defaultRule.outLineWidth = (float) defaultJson.optDouble("outLineWidth", 1);
                }
            }
            //解析样式配置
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
                // 解析每项的各个属性。
                JSONArray valuesArray = styleSource.optJSONArray("values");
                if (valuesArray != null) {
                    for (int i = 0; i < valuesArray.length(); i++) {
                        JSONObject ruleJson = valuesArray.optJSONObject(i);
                        if (ruleJson != null) {
                            AreaRule rule = new AreaRule();
                            JSONArray ruleKeys = ruleJson.optJSONArray("key");
                            // An entry without a "key" array gets no keys, so it matches nothing.
                            for (int j = 0; ruleKeys != null && j < ruleKeys.length(); j++){
                                String str = ruleKeys.optString(j);
                                if (!TextUtils.isEmpty(str)){
                                    rule.keys.add(str);
                                }
                            }

                            // Each field falls back to the parsed default rule, so a value entry
                            // needs to set only what differs.
                            rule.visible = ruleJson.optBoolean("visible", defaultRule.visible);
                            rule.height = (float) ruleJson.optDouble("height", defaultRule.height);
                            rule.fillColor = ColorUtils.parseColor(ruleJson.optString("fillColor"), defaultRule.fillColor);
                            rule.enableOutLine = ruleJson.optBoolean("enableOutLine", defaultRule.enableOutLine);
                            // A rule with its outline disabled keeps the constructor outline
                            // values, not the default rule's.
                            if (rule.enableOutLine) {
                                rule.outLineColor = ColorUtils.parseColor(ruleJson.optString("outLineColor"), defaultRule.outLineColor);
                                rule.outLineWidth = (float) ruleJson.optDouble("outLineWidth", defaultRule.outLineWidth);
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
    public class AreaRule {
        /**
         * Feature property values that select this rule, matched by exact string equality in
         * findRule.
         */
        private List<String> keys;
        private boolean visible;        //是否可见
        private float height;
        private int fillColor;

        private boolean enableOutLine;
        private int outLineColor;
        /**
         * Filled by parse, but no getter reads it.
         */
        private float outLineWidth;

        AreaRule() {
            keys = new ArrayList<>();
            visible = true;
            height = 0;
            fillColor = 0xFFFFFF;
            enableOutLine = false;
            outLineColor = 0x000000;
            outLineWidth = 1;
        }

        public boolean isVisible() {
            return visible;
        }

        public float getHeight() {
            return height;
        }

        public int getFillColor() {
            return fillColor;
        }

        public boolean isOutLineEnabled() {
            return enableOutLine;
        }

        public int getOutLineColor() {
            return outLineColor;
        }

    }


}
