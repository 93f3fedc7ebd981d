/*
 * Hands out the activity's default ViewModel factory, read from the activity each time it is
 * invoked rather than captured at construction.
 */
package com.quatador.mobile.client.android.abu.bus.route

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProvider (private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
