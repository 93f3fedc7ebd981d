/*
 * Connects Google Mobile Ads custom-event mediation to the WSAdBanner and WSAdInterstitial ads. On
 * each request, the server parameter becomes the application ID, and the adapter builds the ad,
 * attaches a listener wrapper holding itself and the SDK's listener, and starts loading. The
 * fields keep the current ads so that onDestroy can release both, pause and resume can reach the
 * banner, and showInterstitial can run after requestInterstitialAd.
 */
package com.gartetec.mediation;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.gartetec.ads.WSAdBanner;
import com.gartetec.ads.WSAdInterstitial;

/**
 * Mediation custom event for AdMob banner and interstitial ads.
 */
public class WSCustomAd implements CustomEventBanner, CustomEventInterstitial {
    /**
     * Current banner; it is null before the first banner request and after onDestroy.
     */
    WSAdBanner banner;
    private WSAdInterstitial interstitial;

    @Override
    public void onDestroy() {
        if (banner != null) {
            banner.destroy();
            banner = null;
        }
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
    }

    @Override
    public void onPause() {
        if (banner != null) {
            banner.pause();
        }
    }

    @Override
    public void onResume() {
        if (banner != null) {
            banner.resume();
        }
    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest customEventRequest, Bundle customEventExtra) {
        // An earlier banner is destroyed first, so each adapter keeps at most one live banner.
        if (banner != null) {
            banner.destroy();
            banner = null;
        }
        // For example, a width of 640 px gives (int)(640 * 0.15625) = 100 px; the cast truncates
        // any fraction.
        int adWidth = adSize.getWidthInPixels(context);
        // Banner height is 50/320 of the width
        int adHeight = (int) (adWidth * 0.15625);
        banner = new WSAdBanner(context);
        banner.setLayoutParams(new ViewGroup.LayoutParams(adWidth, adHeight));
        banner.setApplicationId(serverParameter);
        banner.setWSAdListener(new BannerAdListener(this, listener, adWidth, adHeight));
        banner.mediationLoadAd(adWidth, adHeight, android.view.Gravity.TOP);
    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest customEventRequest, Bundle customEventExtra){
        // Each request replaces the field, so showInterstitial acts on the most recent
        // interstitial.
        interstitial = new WSAdInterstitial(context, serverParameter);
        interstitial.setWSAdListener(new InterstitialAdListener(this, listener));
        interstitial.loadAd();
    }

    @Override
    public void showInterstitial() {
        // Needs a prior requestInterstitialAd and no onDestroy since, or interstitial is null
        // here.
        interstitial.show();
    }
}
