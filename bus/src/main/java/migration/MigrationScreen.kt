/*
 * Renders the migration state held in uiState in a centred, padded, full-screen column over the
 * given background. Reading uiState.value here makes the screen recompose whenever the state
 * changes. Each state shows its message with its own buttons, and every button only calls back to
 * the caller, which decides what happens next.
 */
package migration

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R

/** The favourites migration: progress with skip, the result with its buttons, or retry and cancel. */
@Composable
fun MigrationScreen(
    uiState: State<MigrationUiState>,
    backgroundColor: Color,
    onSkipClick: () -> Unit,
    onDismissClick: () -> Unit,
    onBannerActionClick: () -> Unit,
    onRetryClick: () -> Unit,
    onCancelClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().background(backgroundColor).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Capturing the state in a val lets the Done branch read its count through a smart cast.
        when (val state = uiState.value) {
            MigrationUiState.Migrating -> {
                Text(stringResource(R.string.favorites_migration_running))
                TextButton(onClick = onSkipClick) { Text(stringResource(R.string.favorites_migration_button_skip)) }
            }
            is MigrationUiState.Done -> {
                // The count both picks the plural form and fills the placeholder. In English, 1
                // uses the singular text and 3 the plural text showing 3.
                Text(pluralStringResource(R.plurals.favorites_migration_done, state.count, state.count))
                Row {
                    // Closing is the low-emphasis text button, and the acknowledgement is the
                    // filled button, placed last in the row.
                    TextButton(onClick = onDismissClick) { Text(stringResource(R.string.favorites_migration_button_close)) }
                    Button(onClick = onBannerActionClick) { Text(stringResource(R.string.favorites_migration_button_iGot)) }
                }
            }
            MigrationUiState.Failed -> {
                Text(stringResource(R.string.favorites_migration_error))
                Row {
                    // The error row follows the same layout: cancel as a text button first, then
                    // retry as the filled button.
                    TextButton(onClick = onCancelClick) { Text(stringResource(R.string.favorites_migration_button_cancel)) }
                    Button(onClick = onRetryClick) { Text(stringResource(R.string.favorites_migration_button_retry)) }
                }
            }
        }
    }
}
