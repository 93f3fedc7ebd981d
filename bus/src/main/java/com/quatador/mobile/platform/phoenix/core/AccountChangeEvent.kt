/*
 * Carries changes of the current account to listeners in this process: post calls every registered
 * listener at once on the posting thread, in the order they registered.
 */
package com.quatador.mobile.platform.phoenix.core

/** The current account changed from [oldName] to [newName] (null: none). */
data class AccountChangeEvent(val oldName: String?, val newName: String?)

/** Hands account change events to the listeners registered in this process. */
object AccountEventBus {
    /**
     * The copy-on-write list lets a listener register while post is iterating, and that post sees
     * the list as it was when iteration began.
     */
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<(AccountChangeEvent) -> Unit>()

    fun register(listener: (AccountChangeEvent) -> Unit) {
        listeners.add(listener)
    }

    fun post(event: AccountChangeEvent) {
        listeners.forEach { it(event) }
    }
}
