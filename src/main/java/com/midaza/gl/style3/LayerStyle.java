/*
 * A mutable holder that parses nothing itself: every part is filled in through its setter, and
 * each getter returns whatever was last set. Until then the background image is an empty string
 * and each sub-config is null, so readers must handle a missing part.
 */
package com.midaza.gl.style3;

/**
 * The parsed style file: the map background image and colour, and the config of each layer.
 */
public class LayerStyle {

    private String mapBackgroundImage;
    private int mapBackgroundColor;
    private FillStyle fillStyle;
    private AreaStyleConfig areaStyle;
    private LabelStyleConfig labelStyle;
    private IconConfig facilityStyle;
    private LineStyle lineStyle;

    public LayerStyle(){
        reset();
    }

    /**
     * Called only from the constructor. Clearing a populated instance means passing null or
     * defaults to the setters.
     */
    private void reset(){
        mapBackgroundImage = "";
        // -1 (opaque white) stays when the style file gives no colour that parses.
        mapBackgroundColor = -1;
        fillStyle = null;
        areaStyle = null;
        labelStyle = null;
        facilityStyle = null;
        lineStyle = null;
    }

    public String getMapBackgroundImage() {
        return mapBackgroundImage;
    }

    public void setMapBackgroundImage(String mapBackgroundImage) {
        this.mapBackgroundImage = mapBackgroundImage;
    }

    /**
     * Takes a packed ARGB int as it is; no parsing or validation happens here.
     */
    public void setMapBackgroundColor(int mapBackgroundColor) {
        this.mapBackgroundColor = mapBackgroundColor;
    }

    public int getMapBackgroundColor() {
        return mapBackgroundColor;
    }

    /**
     * Setters store the reference they are given, so later changes to that object show through the
     * getters.
     */
    public void setFillStyle(FillStyle fillStyle) {
        this.fillStyle = fillStyle;
    }

    public FillStyle getFillStyle() {
        return fillStyle;
    }

    public void setAreaStyle(AreaStyleConfig areaStyle) {
        this.areaStyle = areaStyle;
    }

    public AreaStyleConfig getAreaStyle() {
        return areaStyle;
    }

    public void setLabelStyle(LabelStyleConfig labelStyle) {
        this.labelStyle = labelStyle;
    }

    public LabelStyleConfig getLabelStyle() {
        return labelStyle;
    }

    public void setFacilityStyle(IconConfig facilityStyle) {
        this.facilityStyle = facilityStyle;
    }

    public IconConfig getFacilityStyle() {
        return facilityStyle;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }
}
