/*
 * Groups the single-method listeners through which SDK operations report completion: each takes an
 * int result code, and some add a count of files left, a LocationData or the JSON that was read.
 */
package com.yahoo.uda.yi13n.internal;

import org.json.JSONObject;

/** The SDK's completion callbacks; a code of 0 is success. */
public final class Callback {
    private Callback() {}

    public interface FlushCallback {
        void onCompleted(int status);
    }

    public interface ForceRefreshCallback {
        void onCompleted(int code);
    }

    public interface TMForceRefreshCallback {
        void onCompleted(int code, int remainingFiles);
    }

    public interface LocationDataForceOverrideCallback {
        void onCompleted(int code, LocationData location);
    }

    public interface FileContentWriteCallback {
        void onCompleted(int errorCode);
    }

    public interface FileContentReadCallback {
        void onCompleted(int status, JSONObject json);
    }
}
