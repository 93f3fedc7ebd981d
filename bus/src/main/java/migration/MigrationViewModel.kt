/*
 * Exposes the migration state as a read-only StateFlow over a private mutable one. attach counts
 * the favourite routes in the local database and publishes Done with that count, or Failed when
 * opening or reading throws. It runs on the caller's thread and blocks while the database is read.
 */
package migration

import android.content.Context
import androidx.lifecycle.ViewModel
import database.BusDatabaseHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The migration screen's states: moving the favourites, done with their count, or failed. */
sealed interface MigrationUiState {
    object Migrating : MigrationUiState
    data class Done(val count: Int) : MigrationUiState
    object Failed : MigrationUiState
}

/**
 * Takes the device's favourite routes over for the signed-in account and tells how it went. The
 * account's own store is the account library's (not in this build): the routes stay in the local
 * database, which the screens keep reading.
 */
class MigrationViewModel : ViewModel() {

    private val state = MutableStateFlow<MigrationUiState>(MigrationUiState.Migrating)
    /**
     * Typed as StateFlow, so only this class can change the state.
     */
    val uiState: StateFlow<MigrationUiState> = state

    fun attach(context: Context) {
        state.value = MigrationUiState.Migrating
        state.value = try {
            val db = BusDatabaseHelper.openDatabase(context)
            // The inner finally closes the database whether the read succeeds or throws; the outer
            // catch then turns any exception into Failed.
            try {
                // Only the number of routes is used: three stored favourites give Done(3), and
                // none give Done(0).
                MigrationUiState.Done(BusDatabaseHelper.getFavoriteRoutes(db).size)
            } finally {
                db.close()
            }
        } catch (e: Exception) {
            MigrationUiState.Failed
        }
    }
}
