/*
 * Counts down a fixed number of seconds on the elapsed-realtime clock and drives the shared
 * scheduler. Each update posts the whole minutes left and schedules the next update. The first
 * check past the end marks the alarm arrived and hands it to the scheduler's arrive. start must
 * run before update, because start sets the end time.
 */
package com.quatador.mobile.client.android.abu.bus.core.alarm

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.LifecycleOwner
import com.quatador.mobile.client.android.abu.bus.R
import model.BusStopInfo

/**
 * The timer alarm: it rings when [seconds] have passed, and shows the minutes left meanwhile. It
 * stays, rung, until it is cancelled.
 */
class EmbraceBridge private constructor(
    private val context: Context,
    private val id: Int,
    private val stop: BusStopInfo,
    private val seconds: Int,
    private val scheduler: ReportProcessor
) : IJetpackPack {
    private var endsAt = 0L
    private var arrived = false

    override fun getId(): Int = id

    override fun getTimeTableInfo(): BusStopInfo = stop

    override fun start() {
        endsAt = SystemClock.elapsedRealtime() + seconds * 1000L
        update()
    }

    override fun update() {
        if (arrived) return
        val left = endsAt - SystemClock.elapsedRealtime()
        if (left <= 0) {
            arrived = true
            scheduler.arrive(this)
            return
        }
        // Rounds up, and times the next update for the minute boundary. With 125,000 ms left, it
        // shows 3 minutes and waits 5,000 ms; at 120,000 ms, it shows 2 and waits 60,000 ms.
        val minutes = ((left + MINUTE - 1) / MINUTE).toInt()
        scheduler.notify(this, context.getString(R.string.alarm_minutes_left, minutes))
        // The next update comes when the shown minute changes, or when the time is up.
        scheduler.scheduleUpdate(id, (left - 1) % MINUTE + 1)
    }

    override fun stop() {
        scheduler.cancelUpdates(id)
    }

    override fun onSpeechToggled() {
        scheduler.refresh(this)
    }

    companion object {
        private const val MINUTE = 60_000L

        fun create(
            context: Context,
            id: Int,
            stop: BusStopInfo,
            seconds: Int,
            scheduler: ReportProcessor,
            owner: LifecycleOwner
        ): IJetpackPack = EmbraceBridge(context, id, stop, seconds, scheduler)
    }
}
