/*
 * Rebuilds the app's record (package name, version name and code, label) from the package manager
 * on each updateData, then notifies observers.
 */
package com.yahoo.uda.yi13n.impl;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.yahoo.actorkit.EmbraceBridge;
import com.yahoo.uda.yi13n.internal.AppData;

import java.util.Properties;

/** Provides the app's data (package, version, name). */
public class AppDataProvider extends ProviderBase {
    public AppDataProvider(String name, EmbraceBridge embraceBridge, Properties config, Context context) {
        super(name, embraceBridge, config, context);
    }

    @Override
    protected void updateData() {
        String version = "";
        long versionCode = 0;
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = info.versionName == null ? "" : info.versionName;
            versionCode = info.getLongVersionCode();
        } catch (Exception e) {
            Logger.e("AppDataProvider", "Can not read the package info", e);
        }
        // mData is replaced before notifyObservers runs, so the notification follows the new
        // record.
        mData = new AppData(mContext.getPackageName(), version, versionCode,
                String.valueOf(mContext.getApplicationInfo().loadLabel(mContext.getPackageManager())));
        notifyObservers();
    }
}
