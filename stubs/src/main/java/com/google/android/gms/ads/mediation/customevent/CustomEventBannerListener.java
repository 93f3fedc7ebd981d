// Stand-in for Google Mobile Ads' CustomEventBannerListener, which no registry serves: how a banner adapter
// tells the mediation SDK whether its ad came.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);
}
