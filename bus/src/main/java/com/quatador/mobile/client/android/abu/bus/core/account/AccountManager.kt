/*
 * Wraps the phoenix account library for the app. Account lookups read the library's current
 * account and its manager, and the sign-in and account screens start through PhoenixActivity. One
 * shared instance serves every caller, and getInstance always returns it. Screen results come back
 * through handleActivityResult, which only logs the request code and result code together with the
 * account current at that moment.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import android.app.Activity
import android.content.Context
import com.quatador.mobile.client.android.abu.bus.BaseApplication
import com.quatador.mobile.platform.phoenix.core.Account
import com.quatador.mobile.platform.phoenix.core.CurrentAccount
import logging.AppLogger

/**
 * The app's side of the account library (phoenix): the current account is the library's, and
 * sign-in and the account screens open through [PhoenixActivity], whose results come back to
 * [handleActivityResult].
 */
class AccountManager private constructor() {

    /** The signed-in account, or null. */
    fun currentAccount(context: Context): Account? =
        CurrentAccount.get(context)?.let { (com.quatador.mobile.platform.phoenix.core.AccountManager.getInstance(context) as com.quatador.mobile.platform.phoenix.core.AccountManager).findAccount(it) }

    /** The accounts signed in on the device. */
    val accounts: List<Account>
        get() = com.quatador.mobile.platform.phoenix.core.AccountManager.getInstance(BaseApplication.instance).accounts

    fun signIn(activity: Activity) = PhoenixActivity.startSignIn(activity)

    /** The accounts of the device, the current one marked (the account switcher). */
    fun openAccountInfo(activity: Activity) = PhoenixActivity.startAccountSwitcher(activity)

    fun openAccountKey(activity: Activity) = PhoenixActivity.startAccountKey(activity)

    fun openAccountManagement(activity: Activity) = PhoenixActivity.startManagement(activity)

    /** Runs [block] for the signed-in account; without one there is nothing of an account's to do. */
    fun withAccount(activity: Activity, block: () -> Unit) {
        // Without a signed-in account, block is skipped silently, and the caller gets no signal
        // that it did not run.
        if (currentAccount(activity) != null) block()
    }

    /** The account whose account key screen opens: the current one. */
    fun getAccountKey(context: Context): String? = currentAccount(context)?.userName

    /**
     * A library screen that [PhoenixActivity] opened has ended: [requestCode] names it (100 sign-in,
     * 101 management, 102 switcher, 103 re-sign-in).
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, activity: Activity) =
        AppLogger.log("account screen $requestCode ended with $resultCode; current account ${currentAccount(activity)?.userName}")

    companion object {
        // Created eagerly when the companion loads. The constructor is private, so this is the
        // only instance.
        private val instance = AccountManager()

        fun getInstance(context: Context): AccountManager = instance

        /** A web view finished loading: its cookies would be synced to the account; none here. */
        fun onWebViewTracked(context: Context) = AppLogger.log("web view tracked")
    }
}
