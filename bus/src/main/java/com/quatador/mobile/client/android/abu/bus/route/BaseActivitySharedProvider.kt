/*
 * Singleton function that yields BaseActivity.getShared() on each call without caching it.
 */
package com.quatador.mobile.client.android.abu.bus.route

import base.BaseActivity

internal object BaseActivitySharedProvider :Function0<BaseActivity> {
    override fun invoke(): BaseActivity = BaseActivity.getShared()
}
