/*
 * A no-argument function object that builds an AndroidViewModelFactory for callers that expect a
 * factory supplier.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.program

import androidx.lifecycle.ViewModelProvider

/**
 * Supplies a new [ViewModelProvider.AndroidViewModelFactory].
 */
internal object AndroidViewModelFactoryProvider : Function0<ViewModelProvider.AndroidViewModelFactory> {
    /**
     * Builds a new factory on each call; nothing is cached.
     */
    override fun invoke(): ViewModelProvider.AndroidViewModelFactory =
        ViewModelProvider.AndroidViewModelFactory()
}
