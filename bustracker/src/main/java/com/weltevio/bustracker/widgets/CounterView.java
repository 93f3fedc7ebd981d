/*
 * Draws a horizontal bar as thick as the view, split into a gray left part and a colored right
 * part set through setProgress. Below 0 the whole bar is gray; from 0 up to 1 green covers the
 * span after width times progress; at 1 or more red covers the last width times secondaryProgress.
 * For example, at width 200 a progress of 0.25 gives gray 0 to 50 and green 50 to 200, while
 * progress 1 with secondary 0.3 gives gray 0 to 140 and red 140 to 200.
 */
package com.weltevio.bustracker.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.weltevio.bustracker.R;

/**
 * A view that displays the countdown.
 */
public class CounterView extends View {
    private int width;
    private int height;
    private int halfHeight;
    private float progress;
    private float secondaryProgress;
    private Paint paint;

    public CounterView(Context context) {
        super(context);
        init();
    }

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CounterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        width = 0;
        height = 0;
        halfHeight = 0;
        // -1 means nothing has been set yet, which draws the bar all gray.
        progress = -1;
        secondaryProgress = -1;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        halfHeight = height / 2;
        // The stroke is as thick as the view and lines run along its vertical middle, so each line
        // fills the full height.
        paint.setStrokeWidth(height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + halfHeight;
        float x0;
        float x1;

        if (progress >= 1f) {
            x0 = width * (1f - secondaryProgress);
            x1 = width;
            paint.setColor(ContextCompat.getColor(getContext(), R.color.light_gray));
            canvas.drawLine(0f, y, x0, y, paint);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.red));
            canvas.drawLine(x0, y, x1, y, paint);
        } else if (progress >= 0f) {
            x0 = width * progress;
            x1 = width;
            paint.setColor(ContextCompat.getColor(getContext(), R.color.light_gray));
            canvas.drawLine(0f, y, x0, y, paint);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.green));
            canvas.drawLine(x0, y, x1, y, paint);
        } else {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.light_gray));
            canvas.drawLine(0f, y, width, y, paint);
        }
    }

    /**
     * Set the current progress.
     *
     * @param p The new progress.
     * @param s Secondary progress.
     */
    public void setProgress(float p, float s) {
        // Values are stored unclamped; invalidate schedules a redraw with them.
        progress = p;
        secondaryProgress = s;
        invalidate();
    }
}
