package com.quatador.mobile.client.android.abu.bus.loyalty.program

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Supplies the given creation extras, falling back to the activity's defaults.
 */
class CreationExtrasProvider(
    private val extrasProvider: Function0<CreationExtras?>?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {
    /**
     * Falls back to the activity defaults when there is no provider or it returns null.
     */
    override fun invoke(): CreationExtras =
        extrasProvider?.invoke() ?: activity.defaultViewModelCreationExtras
}
