/*
 * Immutable snapshot of the app's identity; Utils.addToPageParams copies only the package name and
 * version name from it onto events, and only when the snapshot is non-null.
 */
package com.yahoo.uda.yi13n.internal;

/** The app: package, version name and code, and its space id. */
public class AppData extends DataCapsuleBase {
    public final String mPackageName;
    public final String mAppVersion;
    public final long mAppVersionCode;
    public final String mAppName;

    public AppData(String packageName, String appVersion, long appVersionCode, String appName) {
        mPackageName = packageName;
        mAppVersion = appVersion;
        mAppVersionCode = appVersionCode;
        mAppName = appName;
    }
}
