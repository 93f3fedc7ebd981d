/*
 * Lays out one search action line inside a Row: a text that fills the free width, then, for an
 * Action, a button of icon and label that reports the action's id.
 */
package com.quatador.mobile.client.android.abu.bus.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** The search action line: its text, and for an action a button that reports the action's id. */
@Composable
fun RowScope.Breadcrumbs(actionData: SearchActionLayout.ActionData, onActionClick: (Int) -> Unit) {
    // weight(1f) takes the space the button leaves, pushing the button to the row's end.
    Text(text = stringResource(actionData.textRes), modifier = Modifier.weight(1f))
    if (actionData is SearchActionLayout.ActionData.Action) {
        TextButton(onClick = { onActionClick(actionData.action) }) {
            // No content description: the label beside it names it.
            Icon(painter = painterResource(actionData.actionIconRes), contentDescription = null)
            Text(text = stringResource(actionData.actionTextRes), modifier = Modifier.padding(start = 4.dp))
        }
    }
}
