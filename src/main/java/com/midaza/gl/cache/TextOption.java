/*
 * Describes how a text bitmap is drawn: text, colors, an optional outline, size and an optional
 * icon source. Instances are immutable and sit inside BitmapKey, so equals and hashCode decide
 * when two text requests share one cached bitmap. Both ignore iconProvide, so options that differ
 * only in icon compare equal.
 */
package com.midaza.gl.cache;

import android.graphics.Color;

public class TextOption {

    public final String text;
    public final int backGroundColor;
    public final int textColor;
    public final boolean enableOutLine;
    public final int outLineColor;
    public final float textSize;
    public final float outLineWidth;

    public final BitmapProvide iconProvide;

    /**
     * Defaults to a transparent background, no outline, a black outline color of width 0, and no
     * icon.
     */
    public TextOption(String text,int textColor,float textSize) {
        this(text,Color.TRANSPARENT,textColor,false,Color.BLACK,textSize,0.f,null);
    }

    /**
     * Copies every drawing setting from option and swaps in the given icon source; option must not
     * be null.
     */
    public TextOption(TextOption option,BitmapProvide iconProvide) {
        this(option.text,option.backGroundColor,option.textColor,
                option.enableOutLine,option.outLineColor,option.textSize,
                option.outLineWidth,iconProvide);
    }

    public TextOption(String text,int backGroundColor,
                      int textColor,
                      boolean enableOutLine,
                      int outLineColor,
                      float textSize,
                      float outLineWidth,
                      BitmapProvide iconProvide) {
        this.text = text;
        this.backGroundColor = backGroundColor;
        this.textColor = textColor;
        this.enableOutLine = enableOutLine;
        this.outLineColor = outLineColor;
        this.textSize = textSize;
        this.outLineWidth = outLineWidth;
        this.iconProvide = iconProvide;
    }

    /**
     * text is dereferenced, so a null text throws here and in hashCode. Floats go through
     * Float.compare, so 0.0f and -0.0f differ and NaN equals NaN.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TextOption)) return false;
        TextOption that = (TextOption) o;
        return backGroundColor == that.backGroundColor &&
                textColor == that.textColor &&
                enableOutLine == that.enableOutLine &&
                outLineColor == that.outLineColor &&
                Float.compare(that.textSize, textSize) == 0 &&
                Float.compare(that.outLineWidth, outLineWidth) == 0 &&
                text.equals(that.text);
    }

    @Override
    public int hashCode() {
        int result = text.hashCode();
        result = 31 * result + backGroundColor;
        result = 31 * result + textColor;
        result = 31 * result + (enableOutLine ? 1 : 0);
        result = 31 * result + outLineColor;
        // Because -0.0f == +0.0f, both zeros hash to 0 here, while equals still treats them as
        // different; other sizes use their raw bits.
        result = 31 * result + (textSize != +0.0f ? Float.floatToIntBits(textSize) : 0);
        result = 31 * result + (outLineWidth != +0.0f ? Float.floatToIntBits(outLineWidth) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TextOption{" +
                "text='" + text + '\'' +
                ", backGroundColor=" + backGroundColor +
                ", textColor=" + textColor +
                ", enableOutLine=" + enableOutLine +
                ", outLineColor=" + outLineColor +
                ", textSize=" + textSize +
                ", outLineWidth=" + outLineWidth +
                ", iconProvide=" + iconProvide +
                '}';
    }
}
