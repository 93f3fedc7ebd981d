package com.quatador.mobile.client.android.abu.bus.location

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import res.ResourceStrings

/** Asks to turn an approximate location into a precise one before the system prompt. */
@Composable
fun UpgradeScreen(onRequest: () -> Unit, onCancel: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(ResourceStrings.locationUpgradeTitle), style = MaterialTheme.typography.h6)
        Text(stringResource(ResourceStrings.locationUpgradeDescription))
        Button(onClick = onRequest) { Text(stringResource(ResourceStrings.locationUpgradeAllow)) }
        TextButton(onClick = onCancel) { Text(stringResource(ResourceStrings.locationUpgradeSkip)) }
    }
}

/** The rationale after a denial, while [rationaleDialogData] holds one: ask again, or don't ask again. */
@Composable
fun RationaleDialog(
    rationaleDialogData: MutableState<PermissionActivity.RationaleDialogData?>,
    onRationaleShown: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    val data = rationaleDialogData.value ?: return
    LaunchedEffect(data) { onRationaleShown() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(data.title) },
        text = { Text(data.description) },
        confirmButton = { TextButton(onClick = onRetry) { Text(stringResource(ResourceStrings.locationPermissionRetry)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(ResourceStrings.locationPermissionNever)) } },
    )
}
