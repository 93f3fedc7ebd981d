/*
 * Converts a string map into a JSONObject whose values are parsed as JSON where possible, and
 * fetches a Firebase Messaging token through FirebaseTokenAgent. The agent first asks for the
 * token asynchronously as a Task and registers itself as the completion listener. If that call
 * throws, it falls back to a synchronous read of the token. Both paths store the token and pass it
 * to the TokenListener, but only when it is non-empty.
 */
package com.quatador.mobile.shadowfax.messaging.util

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SFXCoreUtils {
    private val TAG = SFXCoreUtils::class.java.simpleName

    @Throws(JSONException::class)
    fun convertMapToJson(dataMap: Map<String, String>): JSONObject {
        val data = JSONObject()
        for ((key, value) in dataMap) {
            try {
                data.put(key, JSONArray(value))
            } catch (ex: JSONException) {
                try {
                    data.put(key, JSONObject(value))
                } catch (ex2: JSONException) {
                    data.put(key, value)
                }
            }
        }
        return data
    }

    /**
     * A FirebaseMessaging token getter using Task callback pattern
     */
    class FirebaseTokenAgent : OnCompleteListener<String> {
        @JvmField
        var token: String? = null
        private var listener: TokenListener? = null

        @VisibleForTesting
        internal fun getFirebaseMessagingToken(): Task<String> {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            return firebaseMessaging.getToken()
        }

        @VisibleForTesting
        fun getTokenFromFirebaseInstanceId(): String? {
            val firebaseInstanceId = FirebaseMessaging.getInstance()
            @Suppress("DEPRECATION")
            return firebaseInstanceId.token.result
        }

        override fun onComplete(task: Task<String>) {
            // The result is read only on success, because reading the result of a failed Task
            // throws.
            token = if (task.isSuccessful) task.result else null
            onComplete(token, listener)
        }

        /**
         * Returns true only when the token is non-empty and a listener is present; a null or empty
         * token is dropped without calling the listener.
         */
        internal fun onComplete(token: String?, listener: TokenListener?): Boolean {
            if (!token.isNullOrEmpty() && listener != null) {
                listener.onComplete(token)
                return true
            }
            return false
        }

        fun start(listener: TokenListener) {
            // The listener is stored before the request so that the Task callback can find it.
            this.listener = listener
            try {
                getFirebaseMessagingToken().addOnCompleteListener(this)
            } catch (all: Throwable) {
                Log.w(
                    TAG,
                    "New FirebaseMessaging.getToken() is not available, try old FirebaseInstanceId.getToken() next: $all"
                )
                try {
                    // The fallback token is saved to the field before delivery, the same as on the
                    // Task path.
                    onComplete(
                        getTokenFromFirebaseInstanceId().also { token ->
                            this.token = token
                        },
                        listener
                    )
                } catch (throwable: Throwable) {
                    Log.w(TAG, "Failed to get Firebase token: $throwable")
                }
            }
        }

        interface TokenListener {
            fun onComplete(token: String)
        }
    }
}
