/*
 * A text view that shows the seconds elapsed since a start time, in Chinese or English depending
 * on Features.isChineseLocale(). A Handler loop refreshes it once a second. As a lifecycle
 * observer, onResume starts the loop and onPause cancels it. After stopTicking, onResume no longer
 * restarts the loop, and nothing sets tickEnabled back to true.
 */
package com.quatador.mobile.client.android.abu.bus.ui

import common.Features

import android.content.Context
import android.os.Handler
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

@StabilityInferred(parameters = 0)
class CounterTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr), DefaultLifecycleObserver {

    private val handler = Handler()
    private var startTimeMillis = System.currentTimeMillis()
    private val tickRunnable = TickRunnable()
    private var tickEnabled = true

    private fun updateText() {
        // Integer division drops the remainder: 2999 ms shows as 2.
        val seconds = (System.currentTimeMillis() - startTimeMillis) / 1000
        setText(if (Features.isChineseLocale()) "於 $seconds 秒前更新" else "Updated for $seconds secs")
    }

    fun stopTicking() {
        tickEnabled = false
        handler.removeCallbacksAndMessages(null)
    }

    fun setStartTimeMillis(startTime: Long) {
        startTimeMillis = startTime
        updateText()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        if (tickEnabled) {
            handler.removeCallbacksAndMessages(null)
            // A zero delay refreshes the text as soon as the view resumes, rather than one second
            // later.
            handler.postDelayed(tickRunnable, 0L)
        }
    }

    private inner class TickRunnable : Runnable {
        override fun run() {
            updateText()
            // Removing any pending copy before reposting keeps at most one tick queued.
            handler.removeCallbacks(this)
            handler.postDelayed(this, 1000)
        }
    }
}
