/*
 * Shows the loyalty page's error state as an alert dialog. resolveError takes the error out of the
 * view model's current state and hands it to showErrorDialog, with a reload as the retry action.
 */
package errors

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.loyalty.program.BikeViewModel
import com.quatador.mobile.client.android.abu.bus.model.loyalty.LoyaltyException

/** The loyalty server's error that the programme's page is in, with a retry that loads the page again. */
fun AppCompatActivity.resolveError(viewModel: BikeViewModel) {
    // Returns silently unless the current state is an Error, including when the state is null.
    val state = viewModel.getState().value as? BikeViewModel.UiState.Error ?: return
    showErrorDialog(state.error, viewModel) { viewModel.reload() }
}

/** The server's message for what the member asked; OK runs [onRetry]. */
fun AppCompatActivity.showErrorDialog(error: LoyaltyException, viewModel: BikeViewModel, onRetry: () -> Unit) {
    if (isFinishing) return
    // An empty server message falls back to the app's own failure string, and backing out of the
    // dialog reloads even though onRetry is not called then.
    AlertDialog.Builder(this)
        .setMessage(error.errorMessage.ifEmpty { getString(R.string.plant_tree_fail) })
        .setPositiveButton(R.string.ok) { _, _ -> onRetry() }
        .setOnCancelListener { viewModel.reload() }
        .show()
}
