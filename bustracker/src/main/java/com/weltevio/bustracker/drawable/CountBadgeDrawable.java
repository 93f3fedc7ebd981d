/*
 * Draws a count badge as a red filled circle with white text on top. setText stores the text and
 * requests a redraw, and draw paints nothing while the text is empty.
 */
package com.weltevio.bustracker.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class CountBadgeDrawable extends Drawable {

    private Rect bounds = new Rect();
    private String text = "";
    /**
     * Cached emptiness flag, so draw can skip measuring and painting when there is no text.
     */
    private boolean hasText = false;
    private Paint circlePaint = new Paint();
    private Paint textPaint;

    /** Creates a new drawable with the specified text size. */
    public CountBadgeDrawable(float textSize) {
        circlePaint.setColor(Color.RED);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void draw(Canvas canvas) {
        if (hasText) {
            // Measures the text into the reused bounds Rect, and that size drives the circle
            // radius.
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            float x = 0;
            float y = 0;
            // The radius is 1.5 times the larger text dimension: text 20 wide and 14 tall gives a
            // radius of 30. The circle is centred at the canvas origin rather than at getBounds().
            canvas.drawCircle(x, y, 1.5f * Math.max(bounds.right - bounds.left, bounds.bottom - bounds.top), circlePaint);
            // The baseline sits at the text height, so the text runs right and down from the
            // circle centre.
            canvas.drawText(text, x, bounds.height(), textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /** Sets the badge text; an empty text hides the badge. */
    public void setText(String text) {
        this.text = text;
        this.hasText = text.length() > 0;
        invalidateSelf();
    }
}
