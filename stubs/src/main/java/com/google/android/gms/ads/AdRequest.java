// Stand-in for Google Mobile Ads' AdRequest, which no registry serves: what a banner asks the network for.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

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
