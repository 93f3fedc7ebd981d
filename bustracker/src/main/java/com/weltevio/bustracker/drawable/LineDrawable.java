/*
 * Draws one vertical line through the horizontal centre of its bounds, from top to bottom. The
 * line's width and colour are set through chainable setters that request a redraw. The Context is
 * kept only to resolve colour resource ids in setColor.
 */
package com.weltevio.bustracker.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class LineDrawable extends Drawable {

    private Context context;
    private Paint paint;
    /**
     * -1 as intrinsic size means the drawable takes whatever bounds its host gives.
     */
    private int size = -1;
    private int alpha = 255;

    public LineDrawable(Context context) {
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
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
        // Coordinates are measured from the bounds' left and top.
        // Integer division: a width of 9 gives an offset of 4 from the left.
        float centerX = bounds.left + bounds.width() / 2;
        float y2 = bounds.bottom;
        // With the Paint's default stroke width of 0, Canvas draws a one-pixel hairline.
        canvas.drawLine(centerX, bounds.top, centerX, y2, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Stored so that getOpacity can report it.
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return alpha;
    }

    public LineDrawable setStrokeWidth(float value) {
        paint.setStrokeWidth(value);
        invalidateSelf();
        return this;
    }

    public LineDrawable setColor(int colorResId) {
        // The argument is a colour resource id, not a colour value; ContextCompat resolves it
        // against the stored Context.
        paint.setColor(android.support.v4.content.ContextCompat.getColor(context, colorResId));
        invalidateSelf();
        return this;
    }
}
