/*
 * Each call builds a new AppConfig from the context alone; nothing is cached between calls.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context

/** The sign-in server's config for an account type; this app signs in to one server, whatever the type. */
object SeverityParser {
    fun parse(context: Context, accountType: String?): AppConfig = AppConfig(context)
}
