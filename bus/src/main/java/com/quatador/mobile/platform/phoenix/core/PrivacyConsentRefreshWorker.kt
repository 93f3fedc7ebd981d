/*
 * WorkManager job that, for each active AccountBase, refreshes consent and asks the refresher to
 * refresh that account. It then makes one more refresh call with a null account and always reports
 * success.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Background job that refreshes the consent of all active accounts.
 */
internal open class PrivacyConsentRefreshWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val manager = AccountManager.getInstance(applicationContext) as AccountManager
        Telemetry.getInstance().logEvent("phnx_consent_refresh_job_start", null)

        val accounts = manager.accounts

        for (account in accounts) {
            if (account is AccountBase) {
                if (account.isActive) {
                    // TimeUnit.MINUTES.toSeconds(1L) evaluates to 60.
                    account.refreshConsent(applicationContext, TimeUnit.MINUTES.toSeconds(1L))
                    manager.getRefresher().refresh(applicationContext, account)
                }
            }
        }
        // Runs even when the account list is empty or holds no active accounts.
        manager.getRefresher().refresh(applicationContext, null)

        return Result.success()
    }
}
