package com.quatador.mobile.client.android.abu.bus

import androidx.lifecycle.ViewModelProvider
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCM
import com.quatador.mobile.shadowfax.messaging.notification.SFXFCMNotification

/**
 * The app as each test runs it (robolectric.properties). androidx keeps the first application its
 * view model factory is given (AndroidViewModelFactory's instance) for the whole JVM, so the view
 * models of a later test would read an earlier test's files; each test's app clears it first.
 */
class TestBusApplication : BusApplication() {

    override fun onCreate() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
        // The push library's singletons keep the app and the filters that the account library's
        // push side adds when its store starts: each test's app starts them anew.
        ShadowfaxFCM.sInstance = null
        SFXFCMNotification::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
