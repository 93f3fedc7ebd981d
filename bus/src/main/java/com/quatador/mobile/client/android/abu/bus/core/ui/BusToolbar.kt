package com.quatador.mobile.client.android.abu.bus.core.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar

/** The app's toolbar in the loyalty screens' layouts. */
class BusToolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs)
