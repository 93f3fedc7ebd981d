// Stand-in for Google Mobile Ads' AdRequest, which no registry serves: what a banner asks the network for.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public final class AdRequest {
    /**
     * The SDK's own constant is a hashed emulator id, not this word.
     */
    public static final String DEVICE_ID_EMULATOR = "emulator";

    // Why a mediation adapter had no ad.
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Set<String> testDevices;

    private AdRequest(Builder builder) {
        testDevices = new HashSet<String>(builder.testDevices);
    }

    public static final class Builder {
        private final Set<String> testDevices = new HashSet<String>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
