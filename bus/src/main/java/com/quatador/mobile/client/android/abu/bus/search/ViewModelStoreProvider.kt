/*
 * Returns the given activity's view model store, read from the activity on each call.
 */
package com.quatador.mobile.client.android.abu.bus.search

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) :
    () -> ViewModelStore {

    override fun invoke(): ViewModelStore = activity.viewModelStore

}
