/*
 * Answers Valid when the account library has a current account, and SignedOut otherwise. Each call
 * checks afresh, so the answer reflects the moment it is invoked.
 */
package com.quatador.mobile.client.android.abu.bus.core.account.usecase

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager

/** Whether an account is signed in, which the favourites' migration needs. */
class ValidateAccountUseCase(private val context: Context) {

    sealed class Event {
        object Valid : Event()
        object SignedOut : Event()
    }

    operator fun invoke(): Event =
        if (AccountManager.getInstance(context).currentAccount(context) != null) Event.Valid else Event.SignedOut
}
