/*
 * Describes this device to the sign-in server: an id from the device cookie provider, a name made
 * of manufacturer and model joined by one space, and a fixed type.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.os.Build;

import bcookie.BCookieProviderFactory;

/** The device as the sign-in server knows it. */
public class DeviceInfo {
    /** The install's device id, kept by the device cookie provider. */
    public String getDeviceId(Context context) {
        return BCookieProviderFactory.getInstance(context).getCookieData().deviceId;
    }

    public String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getDeviceType() {
        return "android";
    }
}
