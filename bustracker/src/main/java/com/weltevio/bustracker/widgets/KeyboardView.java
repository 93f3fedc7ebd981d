/*
 * A keypad built as a table of buttons. setLayout fixes the column count and clears old keys; each
 * addKey then appends a button to the current row and starts a new row once the added spans reach
 * the column count. Each button reports its label to the KeypadListener when clicked. setLayout
 * should run first, since layoutColumns starts at 0, and with 0 columns every key ends its row at
 * once and so sits alone in its own row.
 */
package com.weltevio.bustracker.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.util.CommonUtils;

public class KeyboardView extends TableLayout
    implements View.OnClickListener {
    private int layoutColumns;
    private int currentSpan;
    private TableRow currentRow;
    private ColorStateList textColors;
    private KeypadListener listener;

    public KeyboardView(Context context) {
        super(context);
        init();
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The first matching state wins: white when pressed, gray when focused or otherwise.
        int[][] textColorStates = new int[][]{
            new int[]{android.R.attr.state_pressed},
            new int[]{android.R.attr.state_focused},
            new int[]{},
        };
        int[] textColorValues = new int[] {
            Color.WHITE,
            Color.rgb(0x66, 0x66, 0x66),
            Color.rgb(0x66, 0x66, 0x66),
        };
        textColors = new ColorStateList(textColorStates, textColorValues);
        // 2 dp of padding on every side, converted to pixels for this screen.
        int margin = CommonUtils.dpToPx(getContext().getResources(), 2);
        setPadding(margin, margin, margin, margin);

        setBackgroundResource(R.drawable.keypad_bg);
    }

    /**
     * Set the number of columns in this layout.
     *
     * @param columns Number of columns.
     */
    public void setLayout(int columns) {
        layoutColumns = columns;
        currentSpan = 0;
        removeAllViews();
    }

    /**
     * Set the listener for this keypad view.
     *
     * @param listener The new listener.
     */
    public void setKeypadViewListener(KeypadListener listener) {
        this.listener = listener;
    }

    /**
     * Add a key to this keypad view.
     *
     * @param text The key label.
     * @param span Number of columns this key spans.
     */
    public void addKey(String text, int span) {
        // currentSpan is 0 when no row exists yet or the previous one filled up.
        if (currentSpan == 0) {
            currentRow = new TableRow(getContext());
            addView(currentRow);
        }

        int margin = CommonUtils.dpToPx(getContext().getResources(), 2);
        int padding = CommonUtils.dpToPx(getContext().getResources(), 4);

        TableRow.LayoutParams layout = new TableRow.LayoutParams();
        layout.span = span;
        layout.setMargins(margin, margin, margin, margin);
        // Single-span keys get width 0 and weight 1 so they split the row evenly; wider keys keep
        // the default params with only span and margins set.
        if (span == 1) {
            layout.width = 0;
            layout.height = TableRow.LayoutParams.MATCH_PARENT;
            layout.weight = 1f;
        }

        Button key = new Button(getContext());
        key.setBackgroundResource(R.drawable.keypad_key);
        key.setOnClickListener(this);
        key.setPadding(0, padding, 0, padding);
        key.setTextColor(textColors);
        key.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
        key.setText(text);
        currentRow.addView(key, layout);
        currentSpan += span;
        // With 3 columns, spans 1, 1, 1 add up to 3 and reset the count, so the fourth key opens a
        // new row.
        if (currentSpan >= layoutColumns) {
            currentSpan = 0;
        }
        // Stretching every column lets the keys fill the full width; it is reapplied after each
        // key.
        setStretchAllColumns(true);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            Button button = (Button) v;
            // The key sent to the listener is the button's label text.
            listener.onKeyPressed(button.getText().toString());
        }
    }

    /**
     * A listener for receiving key presses from this keypad view.
     */
    public interface KeypadListener {
        /**
         * Called when a key has been pressed.
         *
         * @param key The key label.
         */
        void onKeyPressed(String key);
    }
}
