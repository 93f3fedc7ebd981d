/*
 * Shows a GIF animation in an image view and ties its playback to the view's window attachment and
 * visibility. Every constructor ends in loadFromStyle, either directly or after readAttributes
 * pulls type, loop and source values from XML. That method resolves a resource id and stores the
 * decoded GifDrawable in the one shared field. The attach, detach and visibility callbacks then
 * start or stop that drawable, and do nothing when it was never created.
 */
package com.yahoo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

import resources.NavGraph;
import resources.ReportManager;

public class FujiLoader extends AppCompatImageView {
    /**
     * Set only when decoding succeeds and stays null if the GifDrawable constructor throws, so
     * every lifecycle method checks for null first.
     */
    private GifDrawable gifDrawable;

    public FujiLoader(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(attributeSet, 0);
    }

    public FujiLoader(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        readAttributes(attributeSet, defStyleAttr);
    }

    private void readAttributes(AttributeSet attributeSet, int defStyleAttr) {
        TypedArray typedArray = null;
        try {
            // When an attribute is absent the defaults are type 0, loop 2 and source 0, the same
            // values the no-attribute constructor passes.
            typedArray = getContext().getTheme().obtainStyledAttributes(attributeSet, ReportManager.STYLEABLE, defStyleAttr, 0);
            loadFromStyle(typedArray.getInt(ReportManager.ATTR_TYPE, 0), typedArray.getInt(ReportManager.ATTR_LOOP, 2), typedArray.getResourceId(ReportManager.ATTR_SRC, 0));
        } finally {
            // Recycling in finally returns the TypedArray even if loading throws; the null check
            // covers obtainStyledAttributes itself failing.
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    public FujiLoader(Context context) {
        super(context);
        loadFromStyle(0, 2, 0);
    }

    public FujiLoader(Context context, int type, int loop) {
        super(context);
        loadFromStyle(type, loop, 0);
    }

    public FujiLoader(Context context, int resourceId) {
        super(context);
        loadFromStyle(0, 2, resourceId);
    }

    private void loadFromStyle(int type, int loop, int resourceId) {
        // Without an explicit resource, pick the animation from the combined style flags
        if (resourceId == 0) {
            // The two values are ORed, so type 1 with loop 2 gives 3 and selects LOADER_STYLE_3,
            // while the defaults 0 and 2 give 2 and use LOADER_DEFAULT, as does any result outside
            // 3 to 5.
            int style = type | loop;
            if (style != 2) {
                if (style == 3) {
                    resourceId = NavGraph.LOADER_STYLE_3;
                } else if (style == 4) {
                    resourceId = NavGraph.LOADER_STYLE_4;
                } else if (style == 5) {
                    resourceId = NavGraph.LOADER_STYLE_5;
                } else {
                    resourceId = NavGraph.LOADER_DEFAULT;
                }
            } else {
                resourceId = NavGraph.LOADER_DEFAULT;
            }
        }

        try {
            this.gifDrawable = new GifDrawable(getResources(), resourceId);
            setImageDrawable(gifDrawable);
        } catch (IOException e) {
            // A failed decode is only printed, so the view shows no drawable and gifDrawable stays
            // null.
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.gifDrawable != null) {
            // Each attach restarts playback, and the matching detach callback stops it.
            this.gifDrawable.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.gifDrawable != null) {
            this.gifDrawable.stop();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (this.gifDrawable != null) {
            // Only GONE and INVISIBLE stop the animation; any other state restarts it, and
            // postInvalidate schedules a redraw.
            if (visibility == View.GONE || visibility == View.INVISIBLE) {
                this.gifDrawable.stop();
            } else {
                this.gifDrawable.start();
            }
            postInvalidate();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Returning when the visibility is unchanged skips a needless stop or restart and redraw.
        if (getVisibility() == visibility) {
            return;
        }
        super.setVisibility(visibility);
        if (this.gifDrawable != null) {
            if (visibility == View.GONE || visibility == View.INVISIBLE) {
                this.gifDrawable.stop();
            } else {
                this.gifDrawable.start();
            }
            postInvalidate();
        }
    }
}
