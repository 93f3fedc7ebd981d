/*
 * Supplies the widget's list rows: every request gets a new FavoriteWidgetFactory built on the
 * application context, whatever the intent holds.
 */
package com.quatador.mobile.client.android.abu.bus.favorites.widget

import android.content.Intent
import android.widget.RemoteViewsService
import widgetui.FavoriteWidgetFactory

class FavoriteWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return FavoriteWidgetFactory(applicationContext)
    }
}
