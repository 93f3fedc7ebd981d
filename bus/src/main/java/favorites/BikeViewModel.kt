/*
 * Three parcelable outcomes of the migration screen, sealed so that a when over them needs no else
 * branch.
 */
package favorites

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** What the favourites migration screen hands back to the screen that opened it. */
object BikeViewModel {
    sealed class MigrationStatus : Parcelable {
        @Parcelize
        object Skipped : MigrationStatus()

        @Parcelize
        object Completed : MigrationStatus()

        @Parcelize
        object Dismissed : MigrationStatus()
    }
}
