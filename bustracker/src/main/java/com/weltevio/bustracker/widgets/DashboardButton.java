/*
 * A TextView that shows an Iconify icon above its text, sized from the view, and moves its
 * compound drawables toward the text. setIcon or setStatefulIcon store the icon and color and call
 * updateIcon, which builds the drawable only once onSizeChanged has supplied a size and rebuilds
 * it on every size change. A stateful icon is a StateListDrawable holding pressed and default
 * IconDrawable2 images. When layout bounds change, onLayout measures the text and shifts each
 * compound drawable so icon and text sit together near the center instead of at the edges.
 */
package com.weltevio.bustracker.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.weltevio.bustracker.drawable.IconDrawable2;

/**
 * A Text button used as the main dashboard buttons.
 */
public class DashboardButton extends TextView {
    private Rect textBounds = new Rect();
    private Rect iconBounds = new Rect();
    /**
     * -1 until the first onSizeChanged, which makes updateIcon return early before then.
     */
    private int width = -1;
    private int height = -1;
    private Icon icon;
    private int iconColor;
    private boolean stateful;

    public DashboardButton(Context context) {
        super(context);
    }

    public DashboardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DashboardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        updateIcon();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            CharSequence text = this.getText();
            if (!TextUtils.isEmpty(text)) {
                // getTextBounds gives the tight pixel box of the text as painted, used below to
                // center icon plus text.
                getPaint().getTextBounds(text.toString(), 0, text.length(), textBounds);
            } else {
                textBounds.setEmpty();
            }

            // These locals hide the fields and hold the size inside the padding.
            int width = getWidth() - (getPaddingLeft() + getPaddingRight());
            int height = getHeight() - (getPaddingTop() + getPaddingBottom());

            // The array is ordered left, top, right, bottom.
            Drawable[] drawables = getCompoundDrawables();
            if (drawables[0] != null) {
                drawables[0].copyBounds(iconBounds);
                // Moves the left icon right by half the free space. Example: inner width 200, text
                // 60, icon 40, drawable padding 4 and no extra offset give (200 - 100) / 2 - 4 =
                // 46.
                int offset = (width - (textBounds.width() + iconBounds.width()) +
                    getRightPaddingOffset()) / 2 - getCompoundDrawablePadding();
                iconBounds.offsetTo(offset, iconBounds.top);
                drawables[0].setBounds(iconBounds);
            }
            if (drawables[2] != null) {
                drawables[2].copyBounds(iconBounds);
                // Mirror of the left case: the same numbers give -50 + 4 = -46, moving the right
                // icon left toward the text.
                int offset = (textBounds.width() + iconBounds.width() - width +
                    getLeftPaddingOffset()) / 2 + getCompoundDrawablePadding();
                iconBounds.offsetTo(offset, iconBounds.top);
                drawables[2].setBounds(iconBounds);
            }
            if (drawables[1] != null) {
                drawables[1].copyBounds(iconBounds);
                // Same idea vertically: inner height 150, text 30, icon 60, drawable padding 4
                // give (150 - 90) / 2 - 4 = 26 as the icon's new top.
                int offset = (height - (textBounds.height() + iconBounds.height()) +
                    getBottomPaddingOffset()) / 2 - getCompoundDrawablePadding();
                iconBounds.offsetTo(iconBounds.left, offset);
                drawables[1].setBounds(iconBounds);
            }
            if (drawables[3] != null) {
                drawables[3].copyBounds(iconBounds);
                int offset = (textBounds.height() + iconBounds.height() - height +
                    getTopPaddingOffset()) / 2 + getCompoundDrawablePadding();
                iconBounds.offsetTo(iconBounds.left, offset);
                drawables[3].setBounds(iconBounds);
            }
        }
    }

    /**
     * Set the icon for this dashboard button.
     *
     * @param icon The new icon.
     * @param color Icon color.
     */
    public void setIcon(Icon icon, int color) {
        stateful = false;
        this.icon = icon;
        this.iconColor = color;
        updateIcon();
    }

    /**
     * Set a stateful icon for this dashboard button.
     *
     * @param icon The new icon.
     * @param color Color of the icon's solid state.
     */
    public void setStatefulIcon(Icon icon, int color) {
        stateful = true;
        this.icon = icon;
        this.iconColor = color;
        updateIcon();
    }

    /**
     * Update button display.
     */
    private void updateIcon() {
        // With no icon or no size yet there is nothing to build; onSizeChanged calls this again
        // once the size is known.
        if (icon == null || width <= 0 || height <= 0) {
            return;
        }

        float hPadding = getPaddingLeft() + getPaddingRight();
        float vPadding = getPaddingTop() + getPaddingBottom();
        // The cast applies to the min, then integer math: a 200 by 150 view with 10 px padding per
        // side gives min(180, 130) = 130, and 130 * 3 / 5 = 78.
        int size = (int) Math.min(width - hPadding, height - vPadding) * 3 / 5;

        if (stateful) {
            StateListDrawable drawable = new StateListDrawable();

            // A StateListDrawable uses the first state set that matches, so pressed must come
            // before the empty catch-all set.
            drawable.addState(
                new int[] {android.R.attr.state_pressed},
                createStateDrawable(iconColor, true));
            drawable.addState(
                new int[]{},
                createStateDrawable(iconColor, false));
            // setCompoundDrawables draws with the bounds a drawable already has, so they are set
            // here.
            drawable.setBounds(0, 0, size, size);

            setCompoundDrawables(null, drawable, null, null);
        } else {
            setCompoundDrawables(null, createIconDrawable(iconColor, size), null, null);
        }
    }

    /**
     * Create a drawable for the specified icon and color.
     *
     * @param color Icon color.
     * @param size Icon size.
     * @return An icon drawable.
     */
    private Drawable createIconDrawable(int color, int size) {
        return new IconDrawable(getContext(), icon).color(color).sizePx(size);
    }

    /**
     * Create a drawable for the specified icon and color.
     *
     * @param color Color of the icon's solid state.
     * @param pressed <code>true</code> to create the pressed state.
     * @return A circled icon drawable.
     */
    private Drawable createStateDrawable(int color, boolean pressed) {
        // The pressed flag selects the highlighted look; both states share the same circle color.
        return new IconDrawable2(getContext(), icon).setHighlighted(pressed).setCircleColor(color);
    }
}
