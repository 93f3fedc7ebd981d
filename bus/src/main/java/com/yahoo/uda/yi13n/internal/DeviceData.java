/*
 * Immutable snapshot of device facts; Utils.addToPageParams joins maker and model with a space and
 * width and height with an "x", so 1080 by 2400 becomes "1080x2400".
 */
package com.yahoo.uda.yi13n.internal;

/** The device: maker, model, system version, screen and language. */
public class DeviceData extends DataCapsuleBase {
    public final String mManufacturer;
    public final String mModel;
    public final String mOsVersion;
    public final int mScreenWidth;
    public final int mScreenHeight;
    public final String mLanguage;

    public DeviceData(String manufacturer, String model, String osVersion, int screenWidth, int screenHeight, String language) {
        mManufacturer = manufacturer;
        mModel = model;
        mOsVersion = osVersion;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mLanguage = language;
    }
}
