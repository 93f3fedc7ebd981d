/*
 * Supplies the activity's ViewModelStore lazily, as a no-argument function.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.program

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Supplies the activity's view model store.
 */
class ViewModelStoreProvider(
    private val activity: ComponentActivity
) : Function0<ViewModelStore> {
    /**
     * Fetched from the activity on each call, not stored.
     */
    override fun invoke(): ViewModelStore =
        activity.viewModelStore
}
