// Stand-in for Google Mobile Ads' MediationInterstitialAdapter, which no registry serves: an ad network's
// adapter that the mediation SDK asks for an interstitial, and later to show it.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public interface MediationInterstitialAdapter extends MediationAdapter {
    void requestInterstitialAd(Context context, MediationInterstitialListener listener, Bundle serverParameters,
            MediationAdRequest mediationAdRequest, Bundle mediationExtras);

    void showInterstitial();
}
