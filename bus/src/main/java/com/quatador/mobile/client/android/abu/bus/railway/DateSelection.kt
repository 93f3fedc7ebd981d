/*
 * Converts between a local moment in a given zone and the date picker's selection, the UTC
 * midnight of a day: select turns a local time into the picker's day, and toLocal turns a picked
 * day back into a local date and time.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import com.google.android.material.datepicker.MaterialDatePicker
import java.util.Calendar
import util.DateValidatorHelper
import java.util.TimeZone

/**
 * The date picker's selection, which is midnight UTC of the day picked, and local time in [TimeZone]s.
 */
object DateSelection {
    /** Selects on [builder] the day that [localMillis] falls on in [tz]. */
    fun select(builder: MaterialDatePicker.Builder<Long>, localMillis: Long, tz: TimeZone): MaterialDatePicker.Builder<Long> {
        return builder.setSelection(DateValidatorHelper.utcDay(Calendar.getInstance(tz).apply { timeInMillis = localMillis }))
    }

    /** The moment in [tz] of the day of the selection [utcMillis] at [hour]:[minute]. */
    fun toLocal(utcMillis: Long, tz: TimeZone, hour: Int, minute: Int): Long {
        // The fields are read in UTC, so the picked day stays the same whatever the device's zone
        // is.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcMillis }
        return Calendar.getInstance(tz).apply {
            // clear drops the current seconds and milliseconds that getInstance starts with, so
            // the result is exactly hour:minute on that day.
            clear()
            set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), hour, minute)
        }.timeInMillis
    }
}
