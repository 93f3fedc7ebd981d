/*
 * Loads the native crash library and sets up native crash handling at most once, recording the
 * outcome in a three-state status. On its first call, init moves the status from UNINITIALIZED to
 * ENABLED or DISABLED, and every later call returns the stored result while ignoring its new
 * arguments. The testing path also leaves UNINITIALIZED, always for DISABLED, so calling
 * induceNativeCrashForTesting before init makes init return false. cpuArch and the induced crash
 * reach native code only once the library has loaded.
 */
package com.yahoo.mobile.client.share.crashmanager;

import android.app.Application;

import java.nio.Buffer;

/*package*/ class YNativeCrashManager {

    private static final String[] DEFAULT_NATIVE_LIBRARIES = {"yahoo_crashmanager"};

    private static String[] sNativeLibraries = DEFAULT_NATIVE_LIBRARIES;

    public static String cpuArch() {
        return sIsNativeLoaded ? nativeCpuArch() : null;
    }

    public static void induceNativeCrashForTesting() {
        if (loadNativeForTesting()) {
            nativeInduceCrash();
        }
    }

    /**
     * Synchronized so that two concurrent first calls cannot both load and set up. The
     * short-circuit || skips setup when loading fails, so config.reportDir is read only after the
     * library loads and must then be non-null.
     */
    protected static synchronized boolean init(final Application application,
                                               final YCrashManagerConfig.FrozenConfig config,
                                               final Buffer mappingsBuffer,
                                               final Buffer metaDataBuffer) {
        if (sNativeStatus == NativeStatus.UNINITIALIZED) {
            sIsNativeLoaded = loadLibrary();
            if (!sIsNativeLoaded || !setUpBreakpad(config.reportDir.getAbsolutePath(),
                    mappingsBuffer, metaDataBuffer, config.enableNativeUnwind)) {
                sNativeStatus = NativeStatus.DISABLED;
            } else {
                sNativeStatus = NativeStatus.ENABLED;
            }
        }
        return sNativeStatus == NativeStatus.ENABLED;
    }

    public static boolean isNativeEnabled() {
        return sNativeStatus == NativeStatus.ENABLED;
    }

    /**
     * Loads only the first entry of sNativeLibraries; a missing library yields false instead of
     * letting UnsatisfiedLinkError escape.
     */
    private static boolean loadLibrary() {
        boolean isNativeLoaded = true;
        try {
            System.loadLibrary(sNativeLibraries[0]);
        } catch (UnsatisfiedLinkError ulerr) {
            LogUtil.Logger2.e(ulerr, "in YNativeCrashManager.loadLibrary");
            isNativeLoaded = false;
        }
        return isNativeLoaded;
    }

    private static synchronized boolean loadNativeForTesting() {
        if (sNativeStatus == NativeStatus.UNINITIALIZED) {
            sIsNativeLoaded = loadLibrary();
            sNativeStatus = NativeStatus.DISABLED;
        }
        return sIsNativeLoaded;
    }

    /**
     * LinkageError covers a native method that the loaded library does not provide; that error and
     * any runtime exception both count as failed setup.
     */
    private static boolean setUpBreakpad(String reportDir, Buffer mappingsBuffer,
                                         Buffer metaDataBuffer, boolean nativeUnwindEnabled) {
        boolean isCrashManagerInitialized = true;
        try {
            isCrashManagerInitialized = nativeSetUpBreakpad(reportDir, mappingsBuffer,
                    metaDataBuffer, nativeUnwindEnabled);
        } catch (LinkageError | RuntimeException lkerr) {
            LogUtil.Logger2.e(lkerr, "in YNativeCrashManager.setUpBreakpad");
            isCrashManagerInitialized = false;
        }
        return isCrashManagerInitialized;
    }

    private static native String nativeCpuArch();

    private static native void nativeInduceCrash();

    private static native boolean nativeSetUpBreakpad(String reportDir, Buffer mappingsBuffer,
                                                      Buffer metaDataBuffer,
                                                      boolean nativeUnwindEnabled);

    private static boolean sIsNativeLoaded = false;

    private static NativeStatus sNativeStatus = NativeStatus.UNINITIALIZED;

    private static enum NativeStatus {

        UNINITIALIZED,

        DISABLED,

        ENABLED

    }

}
