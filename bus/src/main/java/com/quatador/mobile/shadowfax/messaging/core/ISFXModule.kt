package com.quatador.mobile.shadowfax.messaging.core

import android.content.Context

/**
 * Lifecycle pair for a module: init with a Context, then destroy.
 */
internal interface ISFXModule {
    /**
     * Perform the implementation specific initialisation required.
     */
    fun init(context: Context);

    /**
     * Perform the implementation specific destruction required.
     */
    fun destroy();
}
