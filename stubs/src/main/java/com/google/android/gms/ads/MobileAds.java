// Stand-in for Google Mobile Ads' MobileAds, which no registry serves (play-services-ads is not served).
// There is no ad network here: initialize() starts nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
