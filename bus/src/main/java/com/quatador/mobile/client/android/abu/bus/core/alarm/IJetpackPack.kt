/*
 * The contract the scheduler drives: start once, update on each scheduled call, stop to release,
 * and refresh when speech toggles.
 */
package com.quatador.mobile.client.android.abu.bus.core.alarm

import model.BusStopInfo

/** An alarm that [AlarmService] runs for one stop; its id is also its notification id. */
interface IJetpackPack {
    fun getId(): Int

    /** The stop the alarm waits for. */
    fun getTimeTableInfo(): BusStopInfo

    fun start()

    /** Checks the alarm again and refreshes its notification. */
    fun update()

    fun stop()

    fun onSpeechToggled()
}
