/*
 * Renders a string into an ARGB_4444 bitmap, optionally outlined and optionally preceded by an
 * icon. The setters chain and only record state, except setStrokeWidth, which also writes into the
 * shared Paint. build checks the text and has drawText produce a bitmap sized tightly to the glyph
 * bounds. When an icon is set, build copies icon and text side by side into a new bitmap, centred
 * vertically.
 */
package com.midaza.gl.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

@SuppressWarnings("unused")
public class TextBitmapBuilder {
    /**
     * Reused across builds; drawText overwrites its size, style and colour on every call.
     */
    private Paint paint = new Paint();
    private Bitmap icon;
    private String text = null;
    private int textColor;
    private int strokeColor;
    private float textSize;
    private int backgroundColor = Color.TRANSPARENT;
    private float strokeWidth;
    private boolean strokeEnabled;

    public TextBitmapBuilder(String text) {
        textColor = Color.BLACK;
        strokeColor = Color.WHITE;
        textSize = 20;
        strokeWidth = 1;

        this.text = text;
        paint = new Paint();
    }

    private Bitmap drawText() {
        paint.setTextSize(textSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Bounds are relative to the baseline origin, with a negative top. With left 1, top -15,
        // right 40 and bottom 4, the text draws at (0, 16) in a 41 by 21 bitmap, with one pixel of
        // margin per side.
        int x = -bounds.left + 1;
        int y = -bounds.top + 1;
        int bmpW = bounds.width() + 2;
        int bmpH = bounds.height() + 2;

        if (strokeEnabled) {
            // The padding uses the Paint's stroke width, set only through setStrokeWidth. Half of
            // it spills past the glyph on each side, so a width of 3 pads 2 pixels all round.
            int offset = (int)Math.ceil(paint.getStrokeWidth() * 0.5f);
            bmpW += (2 * offset);
            bmpH += (2 * offset);
            x += offset;
            y += offset;
        }
        // Build canvas
        Bitmap textBitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(textBitmap);
        canvas.drawColor(backgroundColor);
        // The outline pass draws first, so the plain fill pass lands on top of it.
        if (strokeEnabled) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(strokeColor);
            canvas.drawText(text, 0, text.length(), x, y, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        canvas.drawText(text, 0, text.length(), x, y, paint);
        return textBitmap;
    }

    public TextBitmapBuilder enableStroke() {
        this.strokeEnabled = true;
        return this;
    }

    public TextBitmapBuilder setTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    public TextBitmapBuilder setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public TextBitmapBuilder setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public TextBitmapBuilder setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public TextBitmapBuilder setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        return this;
    }

    public TextBitmapBuilder setIcon(Bitmap icon) {
        // A null or recycled icon is ignored, and any earlier icon is kept.
        if (icon != null && !icon.isRecycled()) {
            this.icon = icon;
        }
        return this;
    }

    public Bitmap build() {
        if (TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException("Could not build a bitmap , text is null!");
        }
        if (icon == null) {
            return drawText();
        } else {
            Bitmap textBmp = drawText();

            int intervalWidth = 0;
            int resultWidth = icon.getWidth() + intervalWidth + textBmp.getWidth();
            int resultHeight = textBmp.getHeight() > icon.getHeight() ? textBmp.getHeight() : icon.getHeight();

            Paint textPaint = new Paint();

            Bitmap result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(result);

            // With an icon 32 high and text 21 high, the result is 32 high and the text sits at y
            // 5, because half of 11 rounds down.
            int iconY = (resultHeight - icon.getHeight()) / 2;
            int textY = (resultHeight - textBmp.getHeight()) / 2;
            canvas.drawBitmap(icon, 0, iconY, textPaint);
            canvas.drawBitmap(textBmp, intervalWidth + icon.getWidth(), textY, textPaint);

            // Only the intermediate text bitmap is recycled; the icon stays with the caller.
            textBmp.recycle();
            return result;
        }
    }
}
