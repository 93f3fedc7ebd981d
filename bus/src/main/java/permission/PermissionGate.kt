/*
 * A composable gate around content that needs the location. It checks the permission once, when
 * first composed, and remembers the answer. While access is denied, it shows an explanation and a
 * button that starts the permission flow, and the flow's result decides whether the content
 * appears. The request's code is passed up on first composition and whenever the request changes.
 */
package permission

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.location.PermissionActivity
import config.PermissionRequest

/**
 * Shows [content] once the app may read the location; until then, why it is needed and a button
 * that asks for it (PermissionActivity). Reports [request]'s code, under which later requests go.
 */
@Composable
fun PermissionGate(request: PermissionRequest, onRequestCodeChanged: (Int) -> Unit, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // remember keeps the first check across recompositions. A grant made elsewhere shows only
    // after granted is set here or after the gate leaves composition and comes back.
    var granted by remember { mutableStateOf(LocationPermissions.hasLocationPermission(context)) }
    // Keyed on request, so it runs on first composition and again only when a different request is
    // passed.
    LaunchedEffect(request) { onRequestCodeChanged(request.requestCode) }
    if (granted) {
        content()
    } else {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.location_permission_required))
            // Any granted entry opens the gate, so coarse access alone is enough; if every entry
            // is denied, the gate stays closed.
            Button(onClick = {
                PermissionActivity.launch(context) { results -> granted = results.values.any { it } }
            }) {
                Text(stringResource(R.string.location_permission_allow))
            }
        }
    }
}
