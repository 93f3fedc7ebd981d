/*
 * Maps the SDK's interstitial events one to one onto a mediation custom-event interstitial
 * listener: received becomes loaded, failure becomes no fill and dismissal becomes closed.
 */
package com.gartetec.mediation;

import com.gartetec.ads.WSAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

/**
 * Tells mediation about the adapter's interstitial.
 */
class InterstitialAdListener implements WSAdListener {
    private final CustomEventInterstitialListener listener;

    InterstitialAdListener(WSCustomAd adapter, CustomEventInterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceiveAd() {
        listener.onAdLoaded();
    }

    @Override
    public void onFailedToReceiveAd() {
        // Any failure is reported as no fill, whatever its cause.
        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    @Override
    public void onDismissScreen() {
        listener.onAdClosed();
    }
}
