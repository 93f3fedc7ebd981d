/*
 * A ConstraintLayout that inflates its separator layout into itself once its own XML inflation
 * finishes, then keeps the label, which both setText overloads write to.
 */
package com.quatador.mobile.client.android.abu.bus.ui.stop

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import res.LayoutIds
import res.ResourceIds

class StopSeparator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ConstraintLayout(context, attrs, defStyle) {
    private lateinit var textview: TextView

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Because textview is lateinit, calling setText before this runs, as on a view built in
        // code, throws.
        LayoutInflater.from(context).inflate(LayoutIds.stopSeparator, this)
        textview = findViewById(ResourceIds.separatorText)
    }

    fun setText(@StringRes text: Int) {
        textview.setText(text)
    }

    fun setText(text: CharSequence) {
        textview.text = text
    }
}
