// Stand-in for Fabric's Kit, the base of the kits (Crashlytics) that Fabric.with starts; no registry serves it.
package io.fabric.sdk.android;

public abstract class Kit {
}
