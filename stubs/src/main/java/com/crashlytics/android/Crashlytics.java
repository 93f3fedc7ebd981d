// Stand-in for Crashlytics (Fabric's crash reporting kit), which no registry serves.
// It records and sends nothing: the app only hands an instance to Fabric.with.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
