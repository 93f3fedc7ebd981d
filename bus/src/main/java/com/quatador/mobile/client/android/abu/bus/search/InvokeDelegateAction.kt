/*
 * Wraps a no-argument lambda so that each invoke call runs it once.
 */
package com.quatador.mobile.client.android.abu.bus.search

private class InvokeDelegateAction(
    private val delegate: () -> Unit
) : () -> Unit {
    override fun invoke() {
        delegate()
    }
}
