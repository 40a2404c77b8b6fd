package com.midaza.gl.style3;

/**
 * 把所有包含"Style"的字段的setter公有
 */
public class LayerStyle {

    private String name;
    private int priority;
    private FillStyle fillStyle;
    private AreaStyleConfig iconStyle;
    private LabelStyleConfig labelStyle;
    private IconConfig pointStyle;
    private LineStyle lineStyle;

    public LayerStyle(){
        reset();
    }

    private void reset(){
        name = "";
        // A priority of -1 marks a layer whose priority was never set.
        priority = -1;
        fillStyle = null;
        iconStyle = null;
        labelStyle = null;
        pointStyle = null;
        lineStyle = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public void setFillStyle(FillStyle fillStyle) {
        this.fillStyle = fillStyle;
    }

    public FillStyle getFillStyle() {
        return fillStyle;
    }

    public void setIconStyle(AreaStyleConfig iconStyle) {
        this.iconStyle = iconStyle;
    }

    public AreaStyleConfig getIconStyle() {
        return iconStyle;
    }

    public void setLabelStyle(LabelStyleConfig labelStyle) {
        this.labelStyle = labelStyle;
    }

    public LabelStyleConfig getLabelStyle() {
        return labelStyle;
    }

    public void setPointStyle(IconConfig pointStyle) {
        this.pointStyle = pointStyle;
    }

    public IconConfig getPointStyle() {
        return pointStyle;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }
}
