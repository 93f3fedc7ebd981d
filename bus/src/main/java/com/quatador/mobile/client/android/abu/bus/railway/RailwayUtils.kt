/*
 * Helpers for the railway screens: a reference count around the icon-font setup, and the yyyyMMdd
 * date and empty-time formatting that the API and the rows use.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.content.Context
import com.joanzapata.iconify.Iconify
import com.joanzapata.iconify.fonts.MaterialModule
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Helpers of the railway screens. */
object RailwayUtils {
    private var users = 0

    /** Readies the star icons' font for a screen; paired with [release]. */
    @Synchronized
    fun prepare(context: Context, force: Boolean) {
        // The font is registered only for the first user, or again when force is set; for example,
        // two prepares register it once unless the second one forces.
        if (users++ == 0 || force) Iconify.with(MaterialModule())
    }

    @Synchronized
    fun release() {
        // The count stays at zero, so a release with no matching prepare leaves it unchanged.
        if (users > 0) users--
    }

    /** The day of [date] as the API names it, yyyyMMdd. */
    fun formatDate(date: Date): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(date)

    /** A stop's time, or [empty] when it has none. */
    fun timeString(time: String?, empty: String): String = if (time.isNullOrEmpty()) empty else time
}

/** The days the railway screens ask for. */
object YI13NApi {
    /**
     * Each read builds a new formatter, so callers on different threads never share one
     * SimpleDateFormat, which is not thread-safe.
     */
    val dateFromNow: SimpleDateFormat get() = SimpleDateFormat("yyyyMMdd", Locale.US)
}
