/*
 * Adapts a Kotlin function to LiveData's Observer, passing each new value to it unchanged.
 */
package com.quatador.mobile.client.android.abu.bus.place

import androidx.lifecycle.Observer

/** An Observer made of a lambda. */
class ObserverWrapper<T>(private val onValue: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        onValue(value)
    }
}
