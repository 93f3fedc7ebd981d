/*
 * A Compose-backed view that draws Breadcrumbs inside an ActionContainer from an ActionData value.
 * bind stores that data in Compose state, so replacing it recomposes the content. The click
 * listener is kept in a plain field and read at click time. Until bind is called, a NoAction with
 * a default text is shown.
 */
package com.quatador.mobile.client.android.abu.bus.ui.search

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import compose.ActionContainer
import res.ResourceStrings

/**
 * Simple to use Composable to deal with search layout
 */
class SearchActionLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : AbstractComposeView(context, attrs, defStyle) {

    /**
     * Backed by mutableStateOf, so each assignment in bind triggers recomposition of Content.
     */
    private var actionData: ActionData by mutableStateOf(ActionData.NoAction(ResourceStrings.search_action_default_text))
    /**
     * Not Compose state; changing it alone does not redraw anything.
     */
    private var onActionClick: ((actionId: Int) -> Unit)? = null

    fun bind(actionData: ActionData, listener: ((actionId: Int) -> Unit)? = null) {
        this.actionData = actionData
        this.onActionClick = listener
    }

    sealed class ActionData {
        @get:StringRes
        abstract val textRes: Int
        /**
         * Returns the action id for Action and null for NoAction.
         */
        fun actionId(): Int? {
            return when (this) {
                is Action -> action
                is NoAction -> null
            }
        }

        data class Action(
            @StringRes
            override val textRes: Int,
            @param:StringRes
            val actionTextRes: Int,
            @param:DrawableRes
            val actionIconRes: Int,
            val action: Int
        ) : ActionData()

        data class NoAction(
            @StringRes override val textRes: Int,
        ) : ActionData()
    }

    @Composable
    override fun Content() {
        ActionContainer {
            // The id passed by Breadcrumbs is ignored. The listener only fires when the current
            // data is an Action, and it receives that data's id.
            Breadcrumbs(actionData = actionData, onActionClick = { _ ->
                actionData.actionId()?.let {
                    onActionClick?.invoke(it)
                }
            })
        }
    }
}
