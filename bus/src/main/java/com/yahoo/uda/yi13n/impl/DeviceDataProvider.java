/*
 * Takes a fresh snapshot of the device's maker, model, Android release, screen size in pixels and
 * default language each time updateData runs, then notifies observers.
 */
package com.yahoo.uda.yi13n.impl;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.yahoo.actorkit.EmbraceBridge;
import com.yahoo.uda.yi13n.internal.DeviceData;

import java.util.Locale;
import java.util.Properties;

/** Provides the device's data (maker, model, system, screen, language). */
public class DeviceDataProvider extends ProviderBase {
    public DeviceDataProvider(String name, EmbraceBridge embraceBridge, Properties config, Context context) {
        super(name, embraceBridge, config, context);
    }

    @Override
    protected void updateData() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        mData = new DeviceData(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, metrics.widthPixels, metrics.heightPixels,
                Locale.getDefault().toLanguageTag());
        notifyObservers();
    }
}
