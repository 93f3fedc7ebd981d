/*
 * Queues and runs a one-off background job that reports, over the network, that this device
 * handled an app authenticator request for a given username and desktop session ID. It then drops
 * the stored deeplink for that same request. enqueueDeviceCallback packs the two IDs into the work
 * input and schedules a unique, network-constrained request. WorkManager later calls doWork, which
 * reads the IDs back, posts the callback through sendDeviceCallback and buildRequestBody, and
 * clears the deeplink through clearAuthenticatorDeeplink. The deeplink is cleared whatever the
 * response, but the job succeeds only on HTTP 200.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.Uri
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject
import java.util.Locale

/**
 * Worker that sends the app authenticator device callback and clears the matching stored deeplink.
 */
class AppAuthenticatorDeviceCallbackWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    companion object {
        /**
         * Enqueues a unique work request to [WorkManager]. This operation will keep old work requests
         * if there are any and will not create another worker for the device callback with the same
         * username and desktop session ID
         */
        @JvmStatic
        fun enqueueDeviceCallback(context: Context, username: String, desktopSessionID: String) {
            // Devices that are not supported get no work queued, so doWork never runs for them.
            if (!AppAuthenticatorSupport.isSupported(context)) {
                // Not supported
                return
            }
            // The name joins package, username and session ID, so package com.example.app, user u1
            // and session s1 give appauthenticator_com.example.app_u1_s1; with KEEP, a repeat call
            // for the same trio is ignored while that work is still pending.
            val uniqueWork = "appauthenticator_${context.applicationContext.packageName}_${username}_${desktopSessionID}"
            val workManager = WorkManager.getInstance(context)
            // Only schedule the work if the device has network connectivity
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // These keys must match the ones doWork reads back from inputData.
            val data = Data.Builder().putString("username", username).putString("desktopSessionID", desktopSessionID).build()
            val requestBuilder = OneTimeWorkRequest.Builder(AppAuthenticatorDeviceCallbackWorker::class.java).setInputData(data).setConstraints(constraints).build()
            workManager.enqueueUniqueWork(uniqueWork, ExistingWorkPolicy.KEEP, requestBuilder)
        }
    }

    private fun clearAuthenticatorDeeplink(context: Context, username: String, desktopSessionID: String) {
        val preferences = AppStorage.AppPrefs.getSharedPreferences(context)
        // With no stored deeplink the empty default is parsed; both IDs must equal the parsed
        // username and desktopSessionID values before anything is removed.
        val deeplinkUri = preferences.getString("app_authenticator_deeplink", "")
        val deeplinkParams = AppUtils.parseQueryParameters(Uri.parse(deeplinkUri))
        if (username == deeplinkParams["username"] && desktopSessionID == deeplinkParams["desktopSessionID"]) {
            // The deeplink and its shown flag are removed together; a deeplink for another user or
            // session is left in place.
            preferences.edit().remove("app_authenticator_deeplink").remove("app_authenticator_deeplink_shown").apply()
        }
    }

    private fun buildRequestBody(context: Context, requestId: String): String {
        val body = JSONObject()
        body.put("requestId", requestId)
        body.put("locale", BaseUri.LocaleInfo.from(Locale.getDefault()).tag)
        body.put("appId", context.packageName)
        body.put("deviceId", AppUtils.deviceInfo.getDeviceId(context))
        return body.toString()
    }

    private fun sendDeviceCallback(account: Account, requestId: String): Int? {
        val postUri = BaseUri(
                Uri.Builder().scheme("https")
                        .authority(AppConfig(applicationContext).apiHost)
                        .appendEncodedPath(Uri.parse("api/v3/users/@me/appInstallations").encodedPath)
                        .appendPath(requestId)).Builder(applicationContext).build().toString()
        val requestBody = buildRequestBody(applicationContext, requestId)
        val responseCode = try {
            AccountNetworkApi.getInstance(applicationContext).postDeviceCallback(applicationContext, postUri, account.getAccessToken(applicationContext), requestBody)
        } catch (e: ApiException) {
            AppUtils.logger.d("AppOnboardDeviceCallbackWorker", e.statusCode.toString() + ":" + e.errorMessage)
            e.statusCode
        }
        return responseCode
    }

    override fun doWork(): Result {
        val accountManager = AccountManager.getInstance(applicationContext) as AccountManager
        val username = inputData.getString("username")
        val desktopSessionID = inputData.getString("desktopSessionID")
        // Missing or empty input fails the job before any network call or preference change.
        if (username.isNullOrEmpty() || desktopSessionID.isNullOrEmpty()) {
            return Result.failure()
        }

        val account = accountManager.getAccount(username) as Account
        val responseCode = sendDeviceCallback(account, desktopSessionID)
        // Runs after the request regardless of its outcome.
        clearAuthenticatorDeeplink(applicationContext, username, desktopSessionID)
        // Only 200 counts as success; null or any other code, including other 2xx codes, returns
        // failure, which WorkManager does not retry.
        return if (responseCode != null && responseCode == 200)  {
            Result.success()
        } else {
            Result.failure()
        }
    }
}
