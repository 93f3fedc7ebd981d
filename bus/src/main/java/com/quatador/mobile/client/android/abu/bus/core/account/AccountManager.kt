package com.quatador.mobile.client.android.abu.bus.core.account

import android.app.Activity
import android.content.Context
import logging.AppLogger

/**
 * The app's side of the user's account. This build has no sign-in service (the account library's
 * screens are not in it yet), so there is never a signed-in account and a sign-in only logs.
 */
class AccountManager private constructor() {

    /** The signed-in account's name, or null. */
    fun currentAccount(context: Context): String? = null

    fun signIn(activity: Activity) = AppLogger.log("sign-in asked by ${activity.javaClass.simpleName}: no sign-in service")

    companion object {
        private val instance = AccountManager()

        fun getInstance(context: Context): AccountManager = instance

        /** A web view finished loading: its cookies would be synced to the account; none here. */
        fun onWebViewTracked(context: Context) = AppLogger.log("web view tracked")
    }
}
