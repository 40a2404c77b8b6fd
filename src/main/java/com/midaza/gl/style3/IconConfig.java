/*
 * Maps feature key values to icon rules parsed from JSON. load builds a default rule from the
 * "default" object and one rule per entry of "style.values", and each rule copies from the default
 * any field it omits. "style.keys" is kept apart as a plain list for getKeys. findRule looks up a
 * feature's key values against those rules and memoises hits in ruleCache, which load empties
 * through reset.
 */
package com.midaza.gl.style3;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IconConfig {

    /**
     * Null until a non-null load, so findRule returns null for empty keys or a miss before then.
     */
    private IconRule defaultRule = null;
    /**
     * Kept in JSON order, so when several rules hold the same key the earliest one wins.
     */
    private List<IconRule> rules;
    //用于寻找style对应结果
    private HashMap<String, IconRule> ruleCache;

    //用于记录layer里面的keys
    private List<String> keys;

    public IconConfig(){
        reset();
    }

    public IconConfig(JSONObject json){
        this();
        load(json);
    }

    /**
     * The lists and the map are cleared in place, so a list obtained earlier from getKeys is
     * emptied and refilled by a later load rather than left stale.
     */
    private void reset(){
        defaultRule = null;
        if (rules == null){
            rules = new ArrayList<>();
        }else{
            rules.clear();
        }

        if (keys == null){
            keys = new ArrayList<>();
        }else{
            keys.clear();
        }

        if (ruleCache == null){
            ruleCache = new HashMap<>();
        }else{
            ruleCache.clear();
        }
    }

    /**
     * The result is cached under cacheKey, not under the key list. Callers must use a
     * distinct cache key for each distinct key list, or they get a stale rule. Hits of defaultRule
     * are never cached, so misses rescan every time.
     */
    public IconRule findRule(List<String> keys, String cacheKey){
        // An empty key list returns the default without touching the cache.
        if (keys == null || keys.isEmpty()){
            return defaultRule;
        }

        IconRule rule = ruleCache.get(cacheKey);
        if (rule != null){
            return rule;
        }

        // The caller's key order sets precedence. With keys [a, b], a rule holding only a is
        // chosen over an earlier rule holding only b, because b is tried only after a finds
        // nothing.
        for (String key : keys){
            if (!TextUtils.isEmpty(key)){
                for (IconRule r : rules){
                    if (r != null && r.keys.contains(key)){
                        rule = r;
                        ruleCache.put(cacheKey, rule);
                        return rule;
                    }
                }
            }
        }

        return defaultRule;
    }


    /**
     * 获取style中的keys
     */
    public List<String> getKeys() {
        return keys;
    }

    /**
     * 从json中读取
     */
    public void load(JSONObject json){
        if (json == null){
            return;
        }

        reset();

        // The default rule exists after any non-null load, even without a "default" object; in
        // that case it keeps the IconRule initial values.
        defaultRule = new IconRule();

        JSONObject obj = json.optJSONObject("default");
        if (obj != null){
            // Unlike the IconRule initial value of true, a "default" object without "visible"
            // yields false, and that false then flows into every rule lacking its own flag.
            defaultRule.visible = obj.optBoolean("visible");
            defaultRule.type = obj.optString("type", "none");
            defaultRule.baseUrl = obj.optString("baseUrl");
            defaultRule.iconField = obj.optString("iconField");
            defaultRule.iconWidth = obj.optInt("iconWidth", 15);
            defaultRule.iconHeight = obj.optInt("iconHeight", 15);
            defaultRule.localIcon = obj.optString("localIcon", "");
            defaultRule.anchorX = (float) obj.optDouble("anchor_x", 0.5);
            defaultRule.anchorY = (float) obj.optDouble("anchor_y", 0.5);
        }

        obj = json.optJSONObject("style");
        if (obj != null){
            //解析key
            JSONArray array = obj.optJSONArray("keys");
            if (array != null){
                for (int i = 0; i < array.length(); ++i) {
                    String key = array.optString(i);
                    if (!TextUtils.isEmpty(key)) {
                        keys.add(key);
                    }
                }
            }

            //解析values
            array = obj.optJSONArray("values");
            if (array != null){
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject r = array.optJSONObject(i);
                    if (r != null){
                        IconRule rule = new IconRule();
                        // A rule without a "key" array has no keys and so can never be returned by
                        // findRule.
                        JSONArray ruleKeys = r.optJSONArray("key");
                        if (ruleKeys != null) {
                            for (int j = 0; j < ruleKeys.length(); ++j) {
                                String key = ruleKeys.optString(j);
                                if (!TextUtils.isEmpty(key)) {
                                    rule.keys.add(key);
                                }
                            }
                        }
                        rule.visible = r.optBoolean("visible", defaultRule.visible);
                        rule.type = r.optString("type", defaultRule.type);
                        rule.baseUrl = r.optString("baseUrl", defaultRule.baseUrl);
                        rule.iconField = r.optString("iconField", defaultRule.iconField);
                        rule.iconWidth = r.optInt("iconWidth", defaultRule.iconWidth);
                        rule.iconHeight = r.optInt("iconHeight", defaultRule.iconHeight);
                        rule.localIcon = r.optString("localIcon", defaultRule.localIcon);
                        rule.anchorX = (float) r.optDouble("anchor_x", defaultRule.anchorX);
                        rule.anchorY = (float) r.optDouble("anchor_y", defaultRule.anchorY);
                        rules.add(rule);
                    }
                }
            }
        }
    }

    /**
     * A non-static inner class with private fields that load writes directly; the package-private
     * constructor limits creation to this package.
     */
    public class IconRule {
        private List<String> keys = new ArrayList<>();
        private boolean visible = true;
        private String type = "";
        private String baseUrl = "";
        private String iconField = "";
        private String localIcon = "";
        private int iconWidth = 15;
        private int iconHeight = 15;
        private float anchorX =0.5f;
        private float anchorY =0.5f;

        IconRule(){
        }

        public boolean isVisible() {
            return visible;
        }

        public String getType() {
            return type;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getIconField() {
            return iconField;
        }

        public int getIconWidth() {
            return iconWidth;
        }

        public int getIconHeight() {
            return iconHeight;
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
