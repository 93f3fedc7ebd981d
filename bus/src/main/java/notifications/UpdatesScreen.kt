/*
 * Draws the notification centre inside the app theme with a top bar. When there are no notices it
 * shows an empty message; otherwise it shows one clickable row per notice, which passes the
 * notice's url to openBrowser.
 */
package notifications

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import appbar.BusTopAppBar
import com.quatador.mobile.client.android.abu.bus.R
import theme.BusTheme

/** The notification centre: the update notices, newest first; a tap opens a notice's page. */
@Composable
fun UpdatesScreen(updates: State<List<UpdateNotice>>, openBrowser: (String) -> Unit) {
    BusTheme {
        Scaffold(topBar = { BusTopAppBar(title = stringResource(R.string.notices_title)) }) { padding ->
            if (updates.value.isEmpty()) {
                // The LazyColumn below is still added, just empty, so the message and the list
                // share the same scaffold padding.
                Text(stringResource(R.string.notices_empty), Modifier.padding(padding).padding(24.dp))
            }
            // Rows follow the order of the list as given; nothing here sorts them.
            LazyColumn(Modifier.padding(padding)) {
                items(updates.value) { notice ->
                    Column(Modifier.fillMaxWidth().clickable { openBrowser(notice.url) }.padding(16.dp)) {
                        Text(notice.title, style = MaterialTheme.typography.subtitle1)
                        // A notice without a description shows only its title and date.
                        notice.description?.let { Text(it, style = MaterialTheme.typography.body2) }
                        // The date is shown exactly as the server wrote it, without formatting.
                        Text(notice.date, style = MaterialTheme.typography.caption)
                    }
                    Divider()
                }
            }
        }
    }
}
