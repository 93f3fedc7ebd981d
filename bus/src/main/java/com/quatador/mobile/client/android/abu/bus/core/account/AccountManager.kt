package com.quatador.mobile.client.android.abu.bus.core.account

import android.app.Activity
import android.content.Context
import logging.AppLogger

/**
 * The app's side of the user's account. This build has no sign-in service (the account library's
 * screens are not in it yet): there is no signed-in account until a sign-in is asked, which signs
 * in the device's own local account at once, as if the user had signed in.
 */
class AccountManager private constructor() {

    @Volatile
    private var account: String? = null

    /** The signed-in account's name, or null. */
    fun currentAccount(context: Context): String? = account

    fun signIn(activity: Activity) {
        account = LOCAL_ACCOUNT
        AppLogger.log("sign-in asked by ${activity.javaClass.simpleName}: the local account signed in")
    }

    /** Runs [block] for the signed-in account; without one nothing runs. */
    fun withAccount(activity: Activity, block: () -> Unit) {
        if (currentAccount(activity) != null) block()
    }

    companion object {
        private const val LOCAL_ACCOUNT = "local"
        private val instance = AccountManager()

        fun getInstance(context: Context): AccountManager = instance

        /** A web view finished loading: its cookies would be synced to the account; none here. */
        fun onWebViewTracked(context: Context) = AppLogger.log("web view tracked")
    }
}
