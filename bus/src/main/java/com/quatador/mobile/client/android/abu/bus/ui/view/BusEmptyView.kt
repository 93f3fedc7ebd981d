/*
 * A LinearLayout that shows a list's empty or error message and an optional retry button. Callers
 * fill it through a Builder, which starts with the button hidden, sets the message's text and
 * icon, and makes the view visible on show; hide takes it out of the layout.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.quatador.mobile.client.android.abu.bus.R
import java.io.IOException

/** The empty or error state of a list: a message and a retry button that calls [retry]. */
class BusEmptyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    var retry: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        // Attached to this view, so the layout's message and button become its children.
        LayoutInflater.from(context).inflate(R.layout.bus_empty_view, this, true)
        findViewById<Button>(R.id.empty_retry).setOnClickListener { RetryAction(this).invoke() }
    }

    fun hide() {
        // GONE, so it takes no space at all.
        visibility = View.GONE
    }

    /** Shows that [activity] has nothing to list yet, fading in. */
    fun startAnimFrom(activity: android.app.Activity) {
        builder().title(activity.getString(R.string.favorites_empty)).show()
        // Shown first, then faded from transparent to opaque.
        alpha = 0f
        animate().alpha(1f).start()
    }

    /** What went wrong with a list's load, as its message tells it. */
    enum class ErrorType(@StringRes val message: Int) {
        Network(R.string.tracker_error_network),
        Server(R.string.tracker_error_server);

        companion object {
            /** Network for a failed connection, else Server. */
            @JvmStatic
            fun from(error: Throwable): ErrorType = if (error is IOException) Network else Server
        }
    }

    /** Fills the view step by step (icon, title, subtitle, the retry button) and shows it. */
    fun builder(): Builder = Builder()

    inner class Builder {
        private val message = findViewById<TextView>(R.id.empty_message)
        // Each new builder hides the button, so it shows only when button is called on that
        // builder.
        private val retryButton = findViewById<Button>(R.id.empty_retry).apply { visibility = View.GONE }

        // The icon sits above the text.
        fun icon(resId: Int) = apply { message.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0) }

        fun title(text: String) = apply { message.text = text }

        // Adds the subtitle on a new line under the text already there; call it after title, since
        // title replaces the text.
        fun subtitle(text: String) = apply { message.text = "${message.text}\n$text" }

        fun button() = apply { retryButton.visibility = View.VISIBLE }

        fun button(label: String) = button().apply { retryButton.text = label }

        // Sets retry on the view itself.
        fun onButtonClick(action: () -> Unit) = apply { retry = action }

        fun build() = this

        fun show() {
            visibility = View.VISIBLE
        }
    }
}
