/*
 * Per-name line settings (width, height, colour, image) parsed from JSON. load fills a default
 * rule from "default" and one rule per entry of the "style" array; each rule takes width, height
 * and image from the default when absent. The public getters each resolve a name through findRule,
 * which remembers the last matched rule. They fall back to fixed values only while no default rule
 * exists.
 */
package com.midaza.gl.style3;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LineStyle {

    private LineRule defaultRule;
    private List<LineRule> rules;
    /**
     * Single-entry memo of the rule matched by the last lookup; null after a miss or a reset.
     */
    private LineRule cachedRule;

    public LineStyle() {
        reset();
    }

    public LineStyle(JSONObject json) {
        this();
        load(json);
    }

    private void reset() {
        defaultRule = null;
        if (rules == null) {
            rules = new ArrayList<>();
        } else {
            rules.clear();
        }
        cachedRule = null;
    }

    /**
     * Repeated lookups of one name skip the scan: getWidth("road") then getColor("road") reuse
     * cachedRule. A name with no rule clears it and returns the default.
     */
    private LineRule findRule(String name) {
        if (TextUtils.isEmpty(name)) {
            return defaultRule;
        } else {
            if (cachedRule == null || !cachedRule.name.equals(name)) {
                boolean found = false;
                for (LineRule rule : rules) {
                    // The first rule with a given name wins, and later duplicates are never
                    // reached.
                    if (rule != null && name.equals(rule.name)) {
                        found = true;
                        cachedRule = rule;
                        break;
                    }
                }
                if (!found) {
                    cachedRule = null;
                }
            }

            return cachedRule == null ? defaultRule : cachedRule;
        }
    }

    public float getWidth(String name) {
        LineRule rule = findRule(name);
        // These fallbacks apply only when defaultRule is null, that is, before any non-null load.
        return rule == null ? 3 : rule.width;
    }

    public float getHeight(String name) {
        LineRule rule = findRule(name);
        return rule == null ? 0.01f : rule.height;
    }

    public int getColor(String name) {
        LineRule rule = findRule(name);
        return rule == null ? 0 : rule.color;
    }

    public String getImage(String name) {
        LineRule rule = findRule(name);
        return rule == null ? "" : rule.image;
    }

    public void load(JSONObject json) {
        if (json == null) {
            return;
        }

        reset();

        JSONObject obj = json.optJSONObject("default");
        // Without a "default" object the default keeps the LineRule initial values, so its height
        // is 0 rather than 0.01 and its colour is green.
        defaultRule = new LineRule();
        if (obj != null) {
            defaultRule.name = "default";
            defaultRule.width = (float) obj.optDouble("width", 3.0);
            defaultRule.height = (float) obj.optDouble("height", 0.01f);
            try {
                // Color.parseColor throws on an empty or unknown string, so a missing colour lands
                // on green.
                defaultRule.color = Color.parseColor(obj.optString("color"));
            } catch (Exception e) {
                e.printStackTrace();
                defaultRule.color = Color.GREEN;
            }
            defaultRule.image = obj.optString("image");
        }

        JSONArray array = json.optJSONArray("style");
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject r = array.optJSONObject(i);
                if (r != null) {
                    LineRule rule = new LineRule();
                    rule.name = r.optString("name");
                    rule.width = (float) r.optDouble("width", defaultRule.width);
                    rule.height = (float) r.optDouble("height", defaultRule.height);
                    try {
                        // Colour has no fallback key; it inherits the default only through the
                        // catch.
                        rule.color = Color.parseColor(r.optString("color"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        rule.color = defaultRule.color;
                    }
                    rule.image = r.optString("image", defaultRule.image);
                    rules.add(rule);
                }
            }
        }
    }

    private class LineRule {
        private String name = "";
        private float width = 3f;
        private float height;
        private int color = Color.GREEN;
        private String image = "";

        LineRule() {
        }
    }


}
