/*
 * Defers reading the activity's default view model factory until invoked, acting as a supplier
 * function.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.program

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Supplies the activity's default view model factory.
 */
class ViewModelFactoryProvider(
    private val activity: ComponentActivity
) : Function0<ViewModelProvider.Factory> {
    /**
     * Read from the activity on each call rather than captured at construction.
     */
    override fun invoke(): ViewModelProvider.Factory =
        activity.defaultViewModelProviderFactory
}
