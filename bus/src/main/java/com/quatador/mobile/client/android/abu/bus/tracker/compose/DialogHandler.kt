/*
 * Turns a dialog choice into a view-model call: the dialog is always closed first, Cancel stops
 * there, and the other events run in the owner's lifecycle scope, so the call ends with the owner.
 */
package com.quatador.mobile.client.android.abu.bus.tracker.compose

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import utils.launchSafely

/** Carries out what the user chose in a tracker dialog. */
object DialogHandler {
    fun showTutorial(viewModel: BikeViewModel) = viewModel.showTutorial()

    /**
     * Closes the dialog with [dismiss]; a save, the delete of all or a retry then runs and
     * [onComplete] is told whether it succeeded.
     */
    fun handle(
        owner: LifecycleOwner,
        event: DialogEvent,
        viewModel: BikeViewModel,
        dismiss: () -> Unit,
        onComplete: (Boolean) -> Unit
    ) {
        dismiss()
        val request: suspend () -> Result<Unit> = when (event) {
            is DialogEvent.Save -> { { viewModel.saveTracker(event.busId, event.alias) } }
            DialogEvent.DeleteAll -> { { viewModel.deleteAllTrackers() } }
            // Retry has no call of its own: it reports success at once.
            DialogEvent.Retry -> { { Result.success(Unit) } }
            DialogEvent.Cancel -> return
        }
        // onComplete gets true only for a successful result.
        owner.lifecycleScope.launchSafely { onComplete(request().isSuccess) }
    }
}
