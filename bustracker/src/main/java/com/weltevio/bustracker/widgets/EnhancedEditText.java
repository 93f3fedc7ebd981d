package com.weltevio.bustracker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.weltevio.bustracker.R;

import java.util.Timer;
import java.util.TimerTask;

public class EnhancedEditText extends EditText
    implements View.OnTouchListener {
    private Timer timer;
    private int idleTicks;
    private boolean paused;
    private String lastText;
    // The text as onTextChanged last saw it, so the timer's thread never reads the Editable.
    private String typedText;
    private QueryListener listener;

    public EnhancedEditText(Context context) {
        super(context);
        init(context);
    }

    public EnhancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EnhancedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paused = false;
        // Starts empty so the first tick after any typing reports the query.
        lastText = "";
        idleTicks = 0;
        setOnTouchListener(this);
        setSingleLine();

        IconDrawable icon = new IconDrawable(context, IoniconsIcons.ion_android_cancel);
        icon.colorRes(R.color.app_color_accent).sizeDp(30);
        setCompoundDrawables(null, null, icon, null);
    }

    public void setListener(QueryListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the text while paused, so no query timer starts and the listener is not called.
     */
    public synchronized void setMuteText(String text) {
        paused = true;
        lastText = text;
        setText(text);
        paused = false;
    }

    @Override
    protected synchronized void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        typedText = text.toString();
        // Only one timer runs at a time; later edits are picked up by polling once a second. The
        // timer's tick holds the same lock, so a timer that is stopping can't miss this edit.
        if (!paused && timer == null) {
            timer = new Timer();
            // Fires immediately and then every second on the timer's own thread, so the listener
            // is also called there.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The changed query, handed to the listener after the lock is let go, so the
                    // UI thread's next edit doesn't wait for the listener's search.
                    String query = null;
                    synchronized (EnhancedEditText.this) {
                        if (lastText != null && !lastText.equals(typedText)) {
                            // The query is still changing.
                            lastText = typedText;
                            // After the last change the timer keeps polling: 5 counts down to -1
                            // over six unchanged ticks, about six seconds, before it stops.
                            idleTicks = 5;
                            query = lastText;
                        } else {
                            // The query has not changed. Check if we should continue waiting.
                            idleTicks--;
                            if (idleTicks < 0) {
                                timer.cancel();
                                timer.purge();
                                timer = null;
                            }
                        }
                    }
                    if (query != null && listener != null) {
                        listener.onQueryChanged(query);
                    }
                }
            }, 0, 1000);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A touch that ends within the icon's width of the right edge counts as tapping the
            // clear icon set in init.
            if (event.getRawX() >= getRight() - getCompoundDrawables()[2].getBounds().width()) {
                // User clicked on the icon at the right.
                setText("");
                // The touch is consumed so it does not also move the cursor.
                return true;
            }
        }
        return false;
    }

    /**
     * A listener for receiving query change notifications.
     */
    public interface QueryListener {
        /**
         * Called when the query has changed.
         *
         * @param query The new query.
         */
        void onQueryChanged(String query);
    }
}
