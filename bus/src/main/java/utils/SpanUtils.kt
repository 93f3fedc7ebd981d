/*
 * Applies colour and size spans to a range of mutable text. SPAN_EXCLUSIVE_EXCLUSIVE leaves text
 * inserted later at either edge of the range unstyled.
 */
package utils

import android.text.Spannable
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan

/** Styles a part of a text, from [start] to [end]. */
object SpanUtils {
    fun setColor(text: Spannable, color: Int, start: Int, end: Int) =
        text.setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    /** The size in dp. */
    fun setAbsoluteSize(text: Spannable, size: Int, start: Int, end: Int) =
        text.setSpan(AbsoluteSizeSpan(size, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}
