/*
 * Wraps a Kotlin function as a lifecycle Observer and passes each changed value straight to it.
 * Equality and hashCode follow the wrapped function, so two wrappers around the same function
 * compare equal and collections keyed by observer equality treat them as one.
 */
package com.quatador.mobile.client.android.abu.bus.route

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver<T>(private val function: kotlin.Function1<T, Unit>) : Observer<T>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(t: T) {
        function(t)
    }

    override fun equals(other: Any?): Boolean = other is Observer<*> && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode() = getFunctionDelegate().hashCode()
}
