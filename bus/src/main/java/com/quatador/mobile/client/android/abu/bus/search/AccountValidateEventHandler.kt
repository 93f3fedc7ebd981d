/*
 * Turns the activity into a function object that passes each account-validation event straight to
 * the activity's onAccountValidateEvent.
 */
package com.quatador.mobile.client.android.abu.bus.search

import com.quatador.mobile.client.android.abu.bus.core.account.usecase.ValidateAccountUseCase

internal class AccountValidateEventHandler(
    private val activity: RouteSearchComposeActivity
) : (ValidateAccountUseCase.Event) -> Unit {
    override fun invoke(event: ValidateAccountUseCase.Event) {
        with(activity) { onAccountValidateEvent(event) }
    }
}
