// Stand-in for Google Mobile Ads' CustomEventInterstitialListener, which no registry serves: how an
// interstitial adapter tells the mediation SDK whether its ad came, and when it closed.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdClosed();
}
