/*
 * Supplies CreationExtras for view model creation, using the optional caller lambda when present,
 * otherwise the activity's default creation extras.
 */
package com.quatador.mobile.client.android.abu.bus.search

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider(
    private val extrasProvider: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        extrasProvider?.invoke()?.also { return it }
        return activity.defaultViewModelCreationExtras
    }

}
