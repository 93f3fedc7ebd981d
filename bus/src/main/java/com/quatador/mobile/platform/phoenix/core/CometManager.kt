/*
 * Registers an account for account-key pushes by sending two requests to the push backend's
 * production endpoint, both carrying the account's authorization header.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.Uri
import com.quatador.mobile.shadowfax.AssociateRequest
import com.quatador.mobile.shadowfax.CheckAndRefreshRegistrationIdTask
import com.quatador.mobile.shadowfax.IRequestCallback
import com.quatador.mobile.shadowfax.SubscribeRequest
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCM
import logging.Breadcrumbs
import logging.NavGraph

/**
 * The account's side of the push backend: this device's registration is associated with the
 * account's guid and subscribed, with the account's token, to the "auth" topic that the sign-in
 * server's account-key pushes go to.
 */
internal class CometManager(private val context: Context) {

    fun register(context: Context, account: Account) {
        // The notification manager comes from the context this object was made with, while the
        // endpoint and the header use the context passed in.
        val manager = ShadowfaxFCM.getInstance(this.context).getShadowfaxFCMNotificationManager()
        val endpoint = Uri.parse(CheckAndRefreshRegistrationIdTask.productionEndpoint(context))
        val headers = mutableMapOf("Authorization" to account.getAuthHeader(context))
        manager.associate(endpoint, AssociateRequest("add", "guid", account.userId, authenticationHeaders = headers), logged("associate", account))
        // Both requests start at once, neither waits for the other, and their outcomes are only
        // logged.
        manager.manageSubscription(endpoint, SubscribeRequest("add", listOf(TOPIC), headers), logged("subscribe", account))
    }

    private fun logged(operation: String, account: Account) = object : IRequestCallback {
        // Each log line names the operation and the account's user name; an error adds its code
        // and message.
        override fun onSuccess() = NavGraph.log(Breadcrumbs.Severity.INFO, TAG, "$operation ${account.userName}: done")

        override fun onError(errorCode: Int, errorMessage: String?) =
            NavGraph.log(Breadcrumbs.Severity.ERROR, TAG, "$operation ${account.userName}: $errorCode $errorMessage")
    }

    companion object {
        const val TOPIC = "auth"
        private const val TAG = "CometManager"
    }
}
