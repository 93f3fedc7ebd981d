/*
 * A Loader subclass that tints itself with the theme's tint color from ThemeColors. Each of its
 * three constructors only forwards to the matching Loader constructor.
 */
package com.quatador.mobile.client.android.abu.bus.ui

import theme.ThemeColors

import android.content.Context
import android.util.AttributeSet

import androidx.compose.runtime.internal.StabilityInferred

import com.yahoo.mobile.client.android.libs.mango.Loader

@StabilityInferred(parameters = 1)
class BusMangoLoader : Loader {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        // Runs for whichever constructor is used, so every instance gets the tint.
        setColorFilter(ThemeColors(context).tintColor())
    }
}
