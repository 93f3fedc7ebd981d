/*
 * A TextView held to one line that, the first time its text is measured as ellipsized, drops its
 * size to a minimum taken from the minTextSize style attribute. init sets single-line mode and
 * raises any text size below that minimum up to it. onMeasure then calls applyMinTextSize at most
 * once, guarded by textShrunk.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class SingleLineTextView extends AppCompatTextView {

    private boolean textShrunk = false;
    private float minTextSize = 0;

    public SingleLineTextView(Context context) {
        super(context);
        init(null, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // textShrunk limits the shrink to one time; setTextSize triggers another layout pass,
        // which skips this check.
        if (!textShrunk) {
            Layout layout = getLayout();
            if (layout != null && layout.getEllipsisCount(0) > 0) {
                applyMinTextSize();
            }
        }
    }

    void init(AttributeSet attrs, int defStyle) {
        setSingleLine();
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, Styleables.SingleLineTextView, defStyle, 0
        );

        // Without the attribute, the minimum stays 0 and applyMinTextSize changes nothing.
        minTextSize = a.getDimension(Styleables.SingleLineTextView_minTextSize, minTextSize);
        if (getTextSize() < minTextSize) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
        }

        a.recycle();
    }

    void applyMinTextSize() {
        // Example: 16px text with a 12px minimum that ellipsizes drops to 12px. The flag is set
        // even when there is no minimum.
        if (minTextSize != 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
        }
        textShrunk = true;
    }

    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }
}
