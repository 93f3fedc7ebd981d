/*
 * Renders an Iconify font glyph centred inside a circle drawn within the drawable's bounds. The
 * constructor sets up one TextPaint with the icon's typeface, and draw reuses that paint twice per
 * frame: first for the circle, then for the glyph, resetting style and colour in between.
 * setCircleColor and setHighlighted change what the next draw paints and request a redraw. Both
 * return this so that calls can be chained.
 */
package com.weltevio.bustracker.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.Iconify;

public class IconDrawable2 extends Drawable {
    private Icon icon;
    private TextPaint paint;
    /**
     * Returned as both intrinsic width and height; -1 means no intrinsic size, so the host's
     * bounds decide the size.
     */
    private int size = -1;
    private int circleColor = Color.BLACK;

    private boolean highlighted = false;

    public IconDrawable2(Context context, Icon icon) {
        initialize(context, icon);
    }

    private void initialize(Context context, Icon icon) {
        this.icon = icon;
        paint = new TextPaint();
        paint.setTypeface(Iconify.findTypefaceOf(icon).getTypeface(context));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setUnderlineText(false);
        paint.setAntiAlias(true);
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();

        // Highlighted icons are drawn white on a filled circle
        int color = circleColor;
        if (highlighted) {
            color = Color.WHITE;
        }

        // The integer division happens before the float assignment: bounds of 45 by 60 give a
        // radius of 22.0, half the shorter side rounded down.
        float radius = Math.min(width, height) / 2;
        // When highlighted the circle is filled; otherwise only its outline is stroked.
        if (highlighted) {
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setColor(circleColor);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);

        // The style goes back to FILL so the glyph is solid even after an outline pass.
        paint.setStyle(Paint.Style.FILL);
        // The glyph size is two thirds of the bounds height, truncated: a height of 60 gives 40.
        int iconSize = (int)(height * 2 / 3);
        paint.setTextSize(iconSize);
        paint.setColor(color);

        Rect textSize = new Rect();
        String text = String.valueOf(icon.character());
        paint.getTextBounds(text, 0, 1, textSize);
        int textHeight = textSize.height();
        // Centres the glyph box vertically. textSize.bottom is the descent below the baseline, so
        // it is subtracted. For example, height 60, top 0, a glyph 30 tall with bottom 2 gives
        // (60-30)/2 + 0 + 30 - 2 = 43.
        float centerY = (height - textHeight) / 2.0f + bounds.top + textHeight - textSize.bottom;
        canvas.drawText(text, bounds.exactCenterX(), centerY, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The filter goes on the shared paint, so it applies to both the circle and the glyph.
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    public IconDrawable2 setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        invalidateSelf();
        return this;
    }

    public IconDrawable2 setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        invalidateSelf();
        return this;
    }
}
