/*
 * Gates account work on a signed-in user. With one, the callback receives the user name; without
 * one, sign-in starts and the caller is told why.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import android.app.Activity
import android.content.Context

/** Work that needs the user's account: it runs for the signed-in account, or asks to sign in. */
class AccountSession private constructor(private val manager: AccountManager) {

    /**
     * Runs [onAccount] with the signed-in account's name. Without one, a sign-in is asked and
     * [onNoAccount] gets the reason.
     */
    fun run(activity: Activity, onAccount: (String) -> Unit, onNoAccount: (String) -> Unit) {
        val account = manager.currentAccount(activity)
        if (account != null) {
            onAccount(account.userName)
        } else {
            // Sign-in starts before onNoAccount runs. Nothing here calls onAccount after the
            // sign-in finishes.
            manager.signIn(activity)
            onNoAccount(NOT_SIGNED_IN)
        }
    }

    companion object {
        private const val NOT_SIGNED_IN = "not signed in"

        fun get(context: Context): AccountSession = AccountSession(AccountManager.getInstance(context))
    }
}
