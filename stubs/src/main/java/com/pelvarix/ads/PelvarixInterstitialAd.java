// Stand-in for the Pelvarix ad SDK, which no registry serves: an interstitial that asks the ad server
// stand-in for its ad (see PelvarixLoader); showing it reports the screen presented, once.
package com.pelvarix.ads;

import android.app.Activity;

public class PelvarixInterstitialAd implements PelvarixAd {
    private final Activity activity;
    private final String adId;
    private final String zone;
    private PelvarixAdListener listener;
    private boolean ready;

    public PelvarixInterstitialAd(Activity activity, String adId, String zone) {
        this.activity = activity;
        this.adId = adId;
        this.zone = zone;
    }

    public void setAdListener(PelvarixAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd(PelvarixAdRequest request) {
        PelvarixLoader.load(activity, this, listener, "type=interstitial&id=" + adId + "&zone=" + zone, request,
                new Runnable() {
                    @Override
                    public void run() {
                        ready = true;
                    }
                });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (ready && listener != null) {
            ready = false;
            listener.onPelvarixPresentScreen(this);
        }
    }

    @Override
    public void destroy() {
        listener = null;
        ready = false;
    }
}
