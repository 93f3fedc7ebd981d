/*
 * Relays the SDK banner's events to a mediation custom-event banner listener. It reads the
 * adapter's banner field at load time and gives mediation the view for the width and height fixed
 * at construction.
 */
package com.gartetec.mediation;

import com.gartetec.ads.WSAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Tells mediation about the adapter's banner, handing it the banner in a view of the requested
 * size.
 */
class BannerAdListener implements WSAdListener {
    private final WSCustomAd adapter;
    private final CustomEventBannerListener listener;
    private final int width;
    private final int height;

    BannerAdListener(WSCustomAd adapter, CustomEventBannerListener listener, int width, int height) {
        this.adapter = adapter;
        this.listener = listener;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onReceiveAd() {
        // A banner destroyed meanwhile has nothing to hand over.
        if (adapter.banner != null) {
            listener.onAdLoaded(adapter.banner.getViewForSmartBanner(width, height));
        }
    }

    @Override
    public void onFailedToReceiveAd() {
        // Every failure is reported as no fill.
        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    /**
     * Banners report no dismissal to mediation.
     */
    @Override
    public void onDismissScreen() {
    }
}
