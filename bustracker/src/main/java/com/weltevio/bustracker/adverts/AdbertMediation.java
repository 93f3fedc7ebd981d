/*
 * Adapts com.adbert banner and interstitial ads to the Google Mobile Ads custom-event mediation
 * interfaces, so the mediation layer can request, show and tear them down. Each request method
 * destroys any earlier ad of its kind and builds a new one configured with the mediation app id.
 * It then forwards the ad's receive and failure callbacks, and for the interstitial also its close
 * callback, to the listener it was given. The banner and the interstitial sit in separate fields,
 * so one instance can hold one of each. onDestroy releases both, while onPause and onResume touch
 * only the banner.
 */
package com.weltevio.bustracker.adverts;

import android.content.Context;
import android.os.Bundle;

import com.adbert.AdbertADView;
import com.adbert.AdbertInterstitialAD;
import com.adbert.AdbertListener;
import com.adbert.AdbertOrientation;
import com.adbert.ExpandVideoPosition;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class AdbertMediation implements CustomEventBanner, CustomEventInterstitial {

    /**
     * Current banner, or null before the first banner request and after onDestroy; each lifecycle
     * method acts on it only when it is non-null.
     */
    AdbertADView adView;
    AdbertInterstitialAD interstitialAd;

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }


    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener bannerListener, String mediationAppId, AdSize adSize, MediationAdRequest requestParams, Bundle bundle) {
        // Destroying the previous banner first keeps one live view per instance, so a repeated
        // request does not leave an older view running.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        adView = new AdbertADView(context);
        adView.setExpandVideo(ExpandVideoPosition.BOTTOM);
        adView.setMode(AdbertOrientation.NORMAL);
        adView.setFullScreen(false);
        // The size chosen by the mediation layer is passed straight through; requestParams and
        // bundle are not read.
        adView.setBannerSize(adSize);
        adView.setMediationAPPID(mediationAppId);
        adView.setListener(new AdbertListener() {
            @Override
            public void onReceive(String msg) {
                // The view itself is handed back as the loaded ad, and it is what the mediation
                // layer displays.
                bannerListener.onAdLoaded(adView);
            }

            @Override
            public void onFailedReceive(String msg) {
                // Every failure is reported with the fixed code 2, and the message from the ad is
                // discarded.
                bannerListener.onAdFailedToLoad(2);
            }
        });
        adView.start();
    }

    @Override
    public void requestInterstitialAd(Context context, final CustomEventInterstitialListener interstitialListener, String mediationAppId, MediationAdRequest requestParams, Bundle bundle) {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        interstitialAd = new AdbertInterstitialAD(context);
        interstitialAd.setMediationAPPID(mediationAppId);
        interstitialAd.setListener(new AdbertListener() {
            @Override
            public void onReceive(String msg) {
                interstitialListener.onAdLoaded();
            }

            @Override
            public void onFailedReceive(String msg) {
                interstitialListener.onAdFailedToLoad(2);
            }

            @Override
            public void onAdClosed() {
                interstitialListener.onAdClosed();
            }
        });
        // loadAd only starts the fetch; readiness arrives through onReceive, after which
        // showInterstitial can display the ad.
        interstitialAd.loadAd();
    }

    @Override
    public void showInterstitial() {
        // Called before any request, or after onDestroy, this does nothing.
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }
}
