/*
 * Registers a global layout listener on construction and removes it in dismiss. Between those two
 * calls, every layout whose visible-frame bottom has changed is reported through Listener.
 */
package keyboardheight

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Watches the window's visible frame to tell when the system keyboard opens or closes. The height
 * reported is the bottom of the visible frame, which is the keyboard's top while it is open.
 */
class KeyboardHeightProvider(activity: Activity, private val view: View, private val listener: Listener) {

    /** One of the two is implemented: the Compose route search names it onKeyboardChanged. */
    interface Listener {
        /**
         * The first method forwards to the second by default, so an implementer can override
         * either name; the provider only ever calls onKeyboardHeightChanged.
         */
        fun onKeyboardHeightChanged(opened: Boolean, height: Int) = onKeyboardChanged(opened, height)
        fun onKeyboardChanged(visible: Boolean, height: Int) {}
    }

    private val frame = Rect()
    /**
     * Starts at -1 so that the first layout differs and reports.
     */
    private var lastBottom = -1
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        view.getWindowVisibleDisplayFrame(frame)
        if (frame.bottom != lastBottom) {
            lastBottom = frame.bottom
            // A keyboard covers more than a sixth of the root view; smaller changes are bars.
            val covered = view.rootView.height - frame.bottom
            // For example, a root height of 1800 with a frame bottom of 1000 covers 800 pixels,
            // which is more than 300, so opened is true; at a bottom of 1700, only 100 pixels are
            // covered.
            listener.onKeyboardHeightChanged(covered > view.rootView.height / 6, frame.bottom)
        }
    }

    init {
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * The listener stays registered, holding the listener and view, until this is called.
     */
    fun dismiss() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }
}
