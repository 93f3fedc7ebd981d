/*
 * ParcelableList writes its items through Parcelize and answers every List call from them by
 * delegation.
 */
package utils

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Carries a list of parcelables in an intent as one extra, read back as the list itself. */
object ParcelUtils {
    @Parcelize
    class ParcelableList(private val items: List<Parcelable>) : Parcelable, List<Parcelable> by items

    fun wrap(items: List<Parcelable>): ParcelableList = ParcelableList(items)
}
