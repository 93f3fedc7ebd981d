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

    /** The signed-in account's name, or null; kept in the app's preferences. */
    fun currentAccount(context: Context): String? = preferences(context).getString(KEY_ACCOUNT, null)

    fun signIn(activity: Activity) {
        preferences(activity).edit().putString(KEY_ACCOUNT, LOCAL_ACCOUNT).apply()
        AppLogger.log("sign-in asked by ${activity.javaClass.simpleName}: the local account signed in")
    }

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** Runs [block] for the signed-in account; without one nothing runs. */
    fun withAccount(activity: Activity, block: () -> Unit) {
        if (currentAccount(activity) != null) block()
    }

    companion object {
        private const val PREFERENCES = "account"
        private const val KEY_ACCOUNT = "signed_in_account"
        private const val LOCAL_ACCOUNT = "local"
        private val instance = AccountManager()

        fun getInstance(context: Context): AccountManager = instance

        /** A web view finished loading: its cookies would be synced to the account; none here. */
        fun onWebViewTracked(context: Context) = AppLogger.log("web view tracked")
    }
}
