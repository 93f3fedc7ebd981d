/*
 * Supplies ViewModel creation extras on demand, using the caller's producer when one is given and
 * falling back to the activity's default extras when the producer is null.
 */
package com.quatador.mobile.client.android.abu.bus.route

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProvider(private val extrasProducer: Function0<CreationExtras>?, private val activity: ComponentActivity) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
