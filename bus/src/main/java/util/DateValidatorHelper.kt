/*
 * Builds a date picker validator that accepts only the days from today through a given last day.
 * Both ends are compared as UTC midnights, like the picker's own day values. The window is fixed
 * when the validator is built, and it is stored in a Parcel as two longs.
 */
package util

import android.os.Parcel
import com.google.android.material.datepicker.CalendarConstraints
import java.util.Calendar
import java.util.TimeZone

/** Date pickers' validators. */
object DateValidatorHelper {
    /** Days from today up to the day of [maxDate], both included; picker days are UTC midnights. */
    fun pointForward(maxDate: Calendar): CalendarConstraints.DateValidator = Window(utcDay(Calendar.getInstance()), utcDay(maxDate))

    /** Midnight UTC of the local day of [calendar], as date pickers give days. */
    fun utcDay(calendar: Calendar): Long = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        // Clearing drops the hour, minute, second and millisecond, so every time within one local
        // day maps to the same UTC midnight.
        clear()
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis

    private class Window(private val first: Long, private val last: Long) : CalendarConstraints.DateValidator {
        override fun isValid(date: Long): Boolean = date in first..last

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(first)
            dest.writeLong(last)
        }

        /**
         * Named CREATOR so the platform finds it as the class's static creator field; it reads the
         * two longs back in the order writeToParcel wrote them.
         */
        companion object CREATOR : android.os.Parcelable.Creator<Window> {
            override fun createFromParcel(source: Parcel): Window = Window(source.readLong(), source.readLong())

            override fun newArray(size: Int): Array<Window?> = arrayOfNulls(size)
        }
    }
}
