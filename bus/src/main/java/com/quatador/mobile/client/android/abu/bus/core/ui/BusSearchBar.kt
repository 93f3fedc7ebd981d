/*
 * Builds a horizontal search row from its layout and exposes the text field. The end button's only
 * behaviour is the click action set on it.
 */
package com.quatador.mobile.client.android.abu.bus.core.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.quatador.mobile.client.android.abu.bus.R

/** A search field with an extra action button at its end. */
class BusSearchBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    val inputEditText: EditText
    private val extraAction: ImageView

    init {
        orientation = HORIZONTAL
        // Inflated into this view with attachToRoot true, so both lookups below find the layout's
        // children.
        LayoutInflater.from(context).inflate(R.layout.bus_search_bar, this, true)
        inputEditText = findViewById(R.id.search_bar_input)
        extraAction = findViewById(R.id.search_bar_extra_action)
    }

    fun setOnExtraActionClicked(action: () -> Unit) {
        extraAction.setOnClickListener { action() }
    }
}
