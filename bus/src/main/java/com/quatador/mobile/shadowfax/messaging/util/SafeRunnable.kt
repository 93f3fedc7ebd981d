/*
 * Runs the subclass's safeRun body and logs any Throwable it throws, so the error never reaches
 * the caller or the executing thread.
 */
package com.quatador.mobile.shadowfax.messaging.util

import android.util.Log

abstract class SafeRunnable : Runnable {
    @Throws(Exception::class)
    abstract fun safeRun(): Unit

    override fun run() {
        try {
            safeRun()
        } catch (ex: Throwable) {
            Log.e(TAG, SAFE_RUNNABLE_CAUGHT, ex)
        }

    }


    companion object {
        private val TAG = SafeRunnable::class.java.simpleName

        private val SAFE_RUNNABLE_CAUGHT =
            "Internal exception caught and handled by " + TAG + "."
    }
}
