/*
 * Singleton function that yields BaseActivity.getDefault() on every call and keeps no cached
 * result of its own.
 */
package com.quatador.mobile.client.android.abu.bus.route

import base.BaseActivity

internal object BaseActivityDefaultProvider : Function0<BaseActivity>{
    override fun invoke(): BaseActivity {
        return BaseActivity.getDefault()
    }
}
