/*
 * Shows one switch and its explanation. The switch starts from the stored reminder preference and
 * writes every change straight back to it. The composable also keeps its own copy as remembered
 * state, which is what redraws the switch.
 */
package reminders

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import preferences.ReminderPreferences

/** The loyalty reminder setting: a switch that turns the check-in and join reminders on or off. */
@Composable
fun LoyaltyReminderContent() {
    // Read from the preference once per composition entry; a change made elsewhere while this is
    // shown does not update it.
    var enabled by remember { mutableStateOf(ReminderPreferences.enabled) }
    Surface {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(text = stringResource(R.string.reminder_setting_title), style = MaterialTheme.typography.subtitle1, modifier = Modifier.weight(1f))
                // Sets the local state for the redraw and the stored preference that
                // ReminderManager.isReminderEnabled reads.
                Switch(checked = enabled, onCheckedChange = {
                    enabled = it
                    ReminderPreferences.enabled = it
                })
            }
            Text(text = stringResource(R.string.reminder_setting_text), style = MaterialTheme.typography.body2, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
