/*
 * Application base that records itself as the static instance and registers the material icon font
 * when the process starts; subclasses supply the name and the Japan flag.
 */
package com.quatador.mobile.client.android.abu.bus

import android.app.Application
import com.joanzapata.iconify.Iconify
import com.joanzapata.iconify.fonts.MaterialModule

/**
 * Base of the app's Application. [isJapan] tells the Japan build from the others; [appName] is the
 * name the app reports itself under.
 */
abstract class BaseApplication(val isJapan: Boolean) : Application() {

    abstract fun appName(): String

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The icon font that the screens' IconDrawables draw from (bus track's bus icon).
        Iconify.with(MaterialModule())
    }

    companion object {
        @JvmStatic
        lateinit var instance: BaseApplication
            private set
    }
}
