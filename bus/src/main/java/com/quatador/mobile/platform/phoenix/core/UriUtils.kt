/*
 * Rebuilds a URI's query by copying the parameters it keeps, so setting a parameter means removing
 * it and then appending it at the end.
 */
package com.quatador.mobile.platform.phoenix.core

import android.net.Uri

/** A URI's query parameters set or taken off, the others kept in their order. */
object UriUtils {
    /** The URI with the parameter set to the value (in place of a value it had). */
    @JvmStatic
    fun appendQueryParameter(uri: Uri, name: String, value: String): Uri {
        // For example, setting x to 3 in a?x=1&y=2 gives a?y=2&x=3: x moves to the end.
        return removeQueryParameter(uri, name).buildUpon().appendQueryParameter(name, value).build()
    }

    @JvmStatic
    fun removeQueryParameter(uri: Uri, name: String): Uri {
        val builder = uri.buildUpon().clearQuery()
        for (key in uri.queryParameterNames) {
            if (key != name) {
                // A repeated key keeps all of its values.
                uri.getQueryParameters(key).forEach { builder.appendQueryParameter(key, it) }
            }
        }
        return builder.build()
    }
}
