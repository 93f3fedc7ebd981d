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
    private GifDrawable gifDrawable;

    public FujiLoader(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(attributeSet, 0);
    }

    public FujiLoader(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        readAttributes(attributeSet, i);
    }

    private void readAttributes(AttributeSet attributeSet, int i) {
        TypedArray typedArray = null;
        try {
            typedArray = getContext().getTheme().obtainStyledAttributes(attributeSet, ReportManager.STYLEABLE, i, 0);
            // Fallbacks 0, 2 and 0 match the no-argument constructor, so a view declared without
            // these attributes shows the same animation.
            loadFromStyle(typedArray.getInt(ReportManager.ATTR_TYPE, 0), typedArray.getInt(ReportManager.ATTR_LOOP, 2), typedArray.getResourceId(ReportManager.ATTR_SRC, 0));
        } finally {
            // The array stays null if obtaining it throws, so it is only recycled once it exists.
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    public FujiLoader(Context context) {
        super(context);
        loadFromStyle(0, 2, 0);
    }

    public FujiLoader(Context context, int i, int i2) {
        super(context);
        loadFromStyle(i, i2, 0);
    }

    /**
     * A non-zero resource id bypasses the style-flag selection entirely.
     */
    public FujiLoader(Context context, int i) {
        super(context);
        loadFromStyle(0, 2, i);
    }

    private void loadFromStyle(int i, int i2, int i3) {
        int i4 = NavGraph.LOADER_DEFAULT;
        // Without an explicit resource, pick the animation from the combined style flags
        if (i3 == 0) {
            // The two flags are ORed, so with the defaults (0 and 2) the value is 2 and the
            // default loader is used; a type of 1 with loop 2 gives 3 and picks LOADER_STYLE_3.
            int i5 = i | i2;
            if (i5 != 2) {
                if (i5 == 3) {
                    i3 = NavGraph.LOADER_STYLE_3;
                } else if (i5 == 4) {
                    i3 = NavGraph.LOADER_STYLE_4;
                } else if (i5 == 5) {
                    i3 = NavGraph.LOADER_STYLE_5;
                } else {
                    i3 = i4;
                }
            } else {
                i3 = i4;
            }
        }

        try {
            this.gifDrawable = new GifDrawable(getResources(), i3);
            setImageDrawable(gifDrawable);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.gifDrawable != null) {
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
    protected void onVisibilityChanged(@NonNull View changedView, int i) {
        super.onVisibilityChanged(changedView, i);
        if (this.gifDrawable != null) {
            // Hidden views stop animating and resume once they become visible again.
            if (i == View.GONE || i == View.INVISIBLE) {
                this.gifDrawable.stop();
            } else {
                this.gifDrawable.start();
            }
            postInvalidate();
        }
    }

    @Override
    public void setVisibility(int i) {
        // Returning early avoids restarting the animation and re-invalidating when the visibility
        // does not change.
        if (getVisibility() == i) {
            return;
        }
        super.setVisibility(i);
        if (this.gifDrawable != null) {
            if (i == View.GONE || i == View.INVISIBLE) {
                this.gifDrawable.stop();
            } else {
                this.gifDrawable.start();
            }
            postInvalidate();
        }
    }
}
