/*
 * Holds the fill and outline settings of a filled shape, read from a JSON object. Both
 * constructors start from the reset defaults. load overwrites those defaults from the JSON, and a
 * null object leaves the current values untouched.
 */
package com.midaza.gl.style3;

import android.graphics.Color;

import com.midaza.gl.util.ColorUtils;

import org.json.JSONObject;

public class FillStyle {

    private boolean visible;
    private float height;
    private int fillColor;
    private boolean outlineEnabled;
    private float outlineWidth;
    private int outlineColor;

    /**
     * 初始化内存, 默认为可见
     */
    public FillStyle(){
        reset();
    }

    public FillStyle(JSONObject json){
        this();
        load(json);
    }

    private void reset(){
        visible = true;
        height = -0.01f;
        fillColor = 0xffffff;//白色
        outlineColor = Color.TRANSPARENT;
        outlineWidth = 0;
    }

    public void load(JSONObject json){
        if (json == null){
            return;
        }

        // Resetting first means a reused instance drops the outline width and colour of an earlier
        // load when the new JSON turns the outline off.
        reset();

        this.visible = json.optBoolean("visible", true);
        this.height = (float) json.optDouble("height", -0.01);
        // optString gives an empty string for a missing key, so parseColor falls back to the
        // default.
        this.fillColor = ColorUtils.parseColor(json.optString("fillColor"), 0xffffff);
        this.outlineEnabled = json.optBoolean("enableOutLine", false);

        if (this.outlineEnabled){
            this.outlineWidth = (float) json.optDouble("outLineWidth", 0);

            // A zero width skips the colour, which stays transparent.
            if (this.outlineWidth != 0){
                this.outlineColor = ColorUtils.parseColor(json.optString("outLineColor"), Color.TRANSPARENT);
            }
        }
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

    public int getOutlineColor() {
        return outlineColor;
    }

    public float getOutlineWidth() {
        return outlineWidth;
    }

    public boolean isOutlineEnabled() {
        return outlineEnabled;
    }

}
