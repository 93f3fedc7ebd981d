/*
 * Lets a caller check for the client key with hasDecryptionKey and then decrypt a partner code
 * with readResponse. readResponse turns any exception into a logged error and a null result.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * The partner code of a partner auth: the server's answer encrypted (ECIES) to this install's
 * registered client key, the DCR key pair.
 */
@RequiresApi(Build.VERSION_CODES.M)
internal object PartnerAuthHelper {
    @JvmStatic
    fun hasDecryptionKey(context: Context): Boolean {
        return KeyStoreUtils.isBouncyCastleDcrKeyPairAvailable(context)
    }

    /** The decrypted answer; null when the code does not decrypt with the key. */
    @JvmStatic
    fun readResponse(context: Context, code: String): String? {
        return try {
            // Catching Exception covers a malformed code as well as a key store error, so the
            // caller gets null in both cases.
            KeyStoreUtils.decryptWithECIESEncryptionCofactorVariableIVX963SHA256AESGCM(context, code)
        } catch (e: Exception) {
            AppUtils.logger.error("PartnerAuthHelper", "partner code unreadable: $e")
            null
        }
    }
}
