package com.quatador.mobile.client.android.abu.bus.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import com.quatador.mobile.client.android.abu.bus.R

/** The empty or error state of a list: a message and a retry button that calls [retry]. */
class BusEmptyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    var retry: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.bus_empty_view, this, true)
        findViewById<Button>(R.id.empty_retry).setOnClickListener { RetryAction(this).invoke() }
    }
}
