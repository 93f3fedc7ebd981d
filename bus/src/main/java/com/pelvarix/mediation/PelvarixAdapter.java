/*
 * Connects Google Mobile Ads mediation to the Pelvarix ad classes. The mediation SDK calls
 * requestBannerAd or requestInterstitialAd with server parameters and request data. The adapter
 * turns these into a Pelvarix size, zone and PelvarixAdRequest, starts a load, and passes each
 * Pelvarix listener event back to the mediation listener on the activity's UI thread. Each adapter
 * instance holds at most one banner and one interstitial, and a new request destroys the previous
 * one of the same kind first. Interstitials are also registered in a static map shared by all
 * instances, so cleanAndRelease can destroy every interstitial still held.
 */
package com.pelvarix.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationBannerAdapter;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.pelvarix.ads.PelvarixAd;
import com.pelvarix.ads.PelvarixAdListener;
import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixAdRequest.PelvarixErrorCode;
import com.pelvarix.ads.PelvarixAdSize;
import com.pelvarix.ads.PelvarixBanner;
import com.pelvarix.ads.PelvarixInterstitialAd;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * For Google Ad Mob Mediation
 *
 */
public class PelvarixAdapter implements MediationBannerAdapter,
        MediationInterstitialAdapter {

    private final static String LOG_TAG = "PELVARIX_ADAPTER";
    private final static String ADAPTER_VERSION = "1.0.0";
    /**
     * Keys read from the mediation serverParameters bundle. A missing AD_UNIT_KEY fails the
     * request as invalid, while a missing AD_ZONE falls back to ZONE_DEFAULT.
     */
    private final static String AD_UNIT_KEY = "pubid";
    private final static String AD_ZONE = "zone";

    private final static String ZONE_DEFAULT = "TW";
    private final static String EXTRA_TITLE = "title";
    private final static String EXTRA_CATEGORY = "category";

    // Set the PelvarixBanner instance member for the requestBannerAd function.
    private PelvarixBanner pelvarixBanner = null;
    /**
     * The current interstitial of this adapter. It is set in requestInterstitialAd only when the
     * context is an Activity, and set back to null on dismiss, onDestroy or the next interstitial
     * request.
     */
    private PelvarixInterstitialAd interstitialAd = null;


    // for interstitial ads only
    private static Map<String, PelvarixInterstitialAd> intersitialAdMap = Collections.synchronizedMap(new HashMap<String, PelvarixInterstitialAd>());
    /**
     * Key under which this instance's current interstitial sits in the static intersitialAdMap. A
     * fresh UUID per request keeps entries from different adapter instances apart, and the same
     * key is used to remove the entry before the ad is destroyed.
     */
    private String intersitialAdKey = null;

    /**
     * Returns a PelvarixAdSize instance by the input adSize.
     *
     * @param adSize
     * @return Returns a PelvarixAdSize instance.
     */
    private PelvarixAdSize getPelvarixAdSizeByAdSize(AdSize adSize) {
        // Standard mediation sizes are matched first with equals, and only sizes that match none
        // of them reach the flag-based branch below. LARGE_BANNER yields null, which
        // requestBannerAd turns into an invalid-request failure.
        PelvarixAdSize vponBannerSize = null;

    	/*
    	It will set null when the adSize is AdSize.LARGE_BANNER currently,
    	because Vpon does't support 320x100.
    	 */
        if (adSize.equals(AdSize.BANNER)) {
            vponBannerSize = PelvarixAdSize.BANNER;
        } else if (adSize.equals(AdSize.SMART_BANNER)) {
            vponBannerSize = PelvarixAdSize.SMART_BANNER;
        } else if (adSize.equals(AdSize.FULL_BANNER)) {
            vponBannerSize = PelvarixAdSize.IAB_BANNER;
        } else if (adSize.equals(AdSize.MEDIUM_RECTANGLE)) {
            vponBannerSize = PelvarixAdSize.IAB_MRECT;
        } else if (adSize.equals(AdSize.LEADERBOARD)) {
            vponBannerSize = PelvarixAdSize.IAB_LEADERBOARD;
        } else if (adSize.equals(AdSize.LARGE_BANNER)) {
        	/*
        	It will set null when the adSize is AdSize.LARGE_BANNER currently,
        	because Vpon does't support 320x100.
        	 */
            Log.e(LOG_TAG, "Vpon does't support AdSize.LARGE_BANNER(320x100)");
            vponBannerSize = null;
        } else {
            // Custom sizes are split by the full-width and auto-height flags, passing -1 as the
            // width or -2 as the height to the PelvarixAdSize constructor. For example, a
            // full-width size 60 high becomes PelvarixAdSize(-1, 60), and a fixed 200x40 size
            // becomes PelvarixAdSize(200, 40).
            boolean isFullWidth = adSize.isFullWidth();
            boolean isAutoHeight = adSize.isAutoHeight();

            if (isFullWidth && isAutoHeight) {
                vponBannerSize = PelvarixAdSize.SMART_BANNER;
            } else if (isFullWidth && !isAutoHeight) {
                int height = adSize.getHeight();
                vponBannerSize = new PelvarixAdSize(-1, height);
            } else if (!isFullWidth && isAutoHeight) {
                int width = adSize.getWidth();
                vponBannerSize = new PelvarixAdSize(width, -2);
            } else {
                int width = adSize.getWidth();
                int height = adSize.getHeight();
                // A fixed size whose width or height is zero or negative has no usable dimensions,
                // so it falls back to SMART_BANNER instead of producing a PelvarixAdSize from
                // those values.
                if (width > 0 && height > 0) {
                    vponBannerSize = new PelvarixAdSize(width, height);
                } else {
                    vponBannerSize = PelvarixAdSize.SMART_BANNER;
                }
            }
        }
        return vponBannerSize;
    }

    /**
     * Translate MediationAdRequest instance to PelvarixAdRequest instance.
     *
     * @param mediationAdRequest Data object to transfer between mediation and
     *                           third party ad network SDKs.
     * @return the PelvarixAdRequest instance.
     */
    private PelvarixAdRequest getPelvarixAdRequestByMediationAdRequest(
            MediationAdRequest mediationAdRequest, Bundle bundle) {
        // Birthday and keywords are copied only when non-null, so fields the mediation request
        // leaves unset stay at whatever PelvarixAdRequest starts with.
        PelvarixAdRequest vponRequest = new PelvarixAdRequest();

        // 生日
        if (mediationAdRequest.getBirthday() != null) vponRequest.setBirthday(mediationAdRequest.getBirthday());

        // 關鍵字
        if (mediationAdRequest.getKeywords() != null) vponRequest.setKeywords(mediationAdRequest.getKeywords());

        // category & title
        if (bundle != null)
        {
            String category = bundle.getString("category");
            String title = bundle.getString("title");

            // The publisher extras are forwarded only as a pair. If the bundle carries only one of
            // category or title, neither is added to the request.
            if (category != null && title != null)
            {
                vponRequest.addPublisherExtraData("category", category);
                vponRequest.addPublisherExtraData("title", title);
            }
        }

        return vponRequest;
    }

    @Override
    public void onDestroy() {
        // Releases whatever this instance still holds. The interstitial's map entry is removed
        // before the ad is destroyed, so the shared static map no longer refers to it. Both fields
        // are set to null, so a later getBannerView or showInterstitial finds no ad.
        Log.d(LOG_TAG, "call onDestroy()");
        if (pelvarixBanner != null) {
            pelvarixBanner.destroy();
            pelvarixBanner = null;
        }

        if (interstitialAd != null)
        {
            intersitialAdMap.remove(intersitialAdKey);
            interstitialAd.destroy();
            interstitialAd = null;
        }

    }

    @Override
    public void onPause() {
        // Pause and resume only log. Neither the banner nor the interstitial is paused or resumed
        // here.
        Log.d(LOG_TAG, "call onPause()");
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "call onResume()");
    }

    /**
     * Static sweep over every interstitial registered by any adapter instance: each non-null ad is
     * destroyed and the map is emptied. Instance fields such as interstitialAd are left as they
     * are.
     */
    public static void cleanAndRelease()
    {
        for (Map.Entry<String, PelvarixInterstitialAd> entry : intersitialAdMap.entrySet()) {
            PelvarixInterstitialAd ad = entry.getValue();

            if(ad != null)
                ad.destroy();
        }

        intersitialAdMap.clear();
    }

    /**
     * Map PelvarixErrorCode to AdMob error code value.
     */
    private int mapPelvarixErrorCodeToAdMopErrorCode(PelvarixErrorCode pelvarixErrorCode) {
        // Starts at 0, so any PelvarixErrorCode not matched below is returned as 0. For example,
        // NO_FILL becomes AdRequest.ERROR_CODE_NO_FILL, and an unlisted code becomes 0.
        int adMobErrorCode = 0;

        if (pelvarixErrorCode == PelvarixErrorCode.NO_FILL) {
            adMobErrorCode = AdRequest.ERROR_CODE_NO_FILL;
        } else if (pelvarixErrorCode == PelvarixErrorCode.NETWORK_ERROR) {
            adMobErrorCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
        } else if (pelvarixErrorCode == PelvarixErrorCode.INTERNAL_ERROR) {
            adMobErrorCode = AdRequest.ERROR_CODE_INTERNAL_ERROR;
        } else if (pelvarixErrorCode == PelvarixErrorCode.INVALID_REQUEST) {
            adMobErrorCode = AdRequest.ERROR_CODE_INVALID_REQUEST;
        }

        return adMobErrorCode;
    }

    @Override
    public void requestInterstitialAd(final Context context,
                                      final MediationInterstitialListener listener,
                                      final Bundle serverParameters,
                                      final MediationAdRequest mediationAdRequest,
                                      final Bundle bundle) {

        // Any previous interstitial is removed from the static map and destroyed before a new one
        // is built. The field and key are overwritten below, so without this the old entry would
        // stay in the map until cleanAndRelease.
        Log.d(LOG_TAG, "enter requestInterstitialAd");

        if (interstitialAd != null)
        {
            intersitialAdMap.remove(intersitialAdKey);
            interstitialAd.destroy();
            interstitialAd = null;
        }

        // Without the unit id no ad object is created, and the failure goes straight to the
        // listener on the calling thread.
        if (serverParameters.containsKey(AD_UNIT_KEY)) {
            String bannerId = serverParameters.getString(AD_UNIT_KEY);

            String zone;

            // The zone is optional. Without it the request uses ZONE_DEFAULT and only a warning is
            // logged.
            if (serverParameters.containsKey(AD_ZONE)) {
                zone = serverParameters.getString(AD_ZONE);
            } else {
                zone = ZONE_DEFAULT;
                Log.w(LOG_TAG, "Cannot find interstitial zone parameter, set default value TW");
            }

            // The request is built before the Activity check, so it is simply discarded when the
            // context is not an Activity.
            final PelvarixAdRequest vponRequest = getPelvarixAdRequestByMediationAdRequest(mediationAdRequest,
                    bundle);

            // Pelvarix ads are built from an Activity; any other Context fails the request as
            // invalid.
            if (context instanceof Activity) {
                final Activity activity = (Activity) context;

                // A new key is generated for every load, so the map entry always refers to the ad
                // created just below. The key is kept in a field so dismiss, onDestroy and the
                // next request can remove that same entry.
                intersitialAdKey = UUID.randomUUID().toString();

                // Create the instance for the interstitial ad.
                interstitialAd = new PelvarixInterstitialAd(activity, bannerId, zone);
                intersitialAdMap.put(intersitialAdKey, interstitialAd);

                interstitialAd.setAdListener(new PelvarixAdListener() {

                    // This flag belongs to one listener and therefore one ad, so onAdClicked is
                    // reported at most once per load even if leaving the application is signalled
                    // several times.
                    boolean isSendClick = false;

                    @Override
                    public void onPelvarixDismissScreen(PelvarixAd ad) {
                        Log.d(LOG_TAG, "call interstitial onPelvarixDismissScreen");

                        if (activity != null) {
                            // Mediation listener callbacks are posted to the activity's UI thread,
                            // whatever thread the Pelvarix SDK calls back on.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdClosed(PelvarixAdapter.this);
                                }
                            });
                        }

                        // After dismissal the ad is unregistered and destroyed, so a loaded
                        // interstitial is shown once. Until requestInterstitialAd runs again,
                        // showInterstitial only logs that the ad is null. The close callback is
                        // posted through runOnUiThread, so it may reach the listener after this
                        // teardown has run.
                        if (interstitialAd != null)
                        {
                            intersitialAdMap.remove(intersitialAdKey);
                            interstitialAd.destroy();
                            interstitialAd = null;
                        }
                    }

                    @Override
                    public void onPelvarixFailedToReceiveAd(PelvarixAd ad,
                                                         PelvarixErrorCode arg1) {
                        Log.e(LOG_TAG, "call interstitial onPelvarixFailedToReceiveAd");

                        // Call interstitial onAdFailedToLoad.
                        final int admobErrorCode = mapPelvarixErrorCodeToAdMopErrorCode(arg1);

                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdFailedToLoad(PelvarixAdapter.this, admobErrorCode);
                                }
                            });
                        }
                    }

                    @Override
                    public void onPelvarixLeaveApplication(PelvarixAd ad) {
                        Log.d(LOG_TAG, "call interstitial onPelvarixLeaveApplication");

                        // Call interstitial onAdLeftApplication.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdLeftApplication(PelvarixAdapter.this);
                                }
                            });
                        }

                        // Leaving the application also counts as a click. onAdClicked is posted
                        // only on the first such event, after onAdLeftApplication has been posted.
                        if (isSendClick == false) {
                            isSendClick = true;
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(LOG_TAG, "Call interstitial onAdClicked");
                                        listener.onAdClicked(PelvarixAdapter.this);
                                    }
                                });
                            }
                        }

                    }

                    @Override
                    public void onPelvarixPresentScreen(PelvarixAd ad) {
                        Log.d(LOG_TAG, "call interstitial onPelvarixPresentScreen");
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdOpened(PelvarixAdapter.this);
                                }
                            });
                        }
                    }

                    @Override
                    public void onPelvarixReceiveAd(PelvarixAd ad) {
                        Log.d(LOG_TAG, "call interstitial onPelvarixReceiveAd");
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdLoaded(PelvarixAdapter.this);
                                }
                            });
                        }
                    }
                });

                // loadAd only starts the request. Success or failure arrives through the listener
                // above, and showInterstitial shows nothing until the ad reports ready.
                interstitialAd.loadAd(vponRequest);
            } else {
                Log.e(LOG_TAG,
                        "context instanceof Activity is false (interstitial)");
                // This failure is reported directly on the caller's thread, unlike the
                // listener-driven failures that are posted to the activity's UI thread.
                listener.onAdFailedToLoad(
                        this,
                        AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        } else {
            Log.e(LOG_TAG, "Cannot find intersitial bannerId parameter");
            listener.onAdFailedToLoad(this,
                    AdRequest.ERROR_CODE_INVALID_REQUEST);
        }

    }

    @Override
    public void showInterstitial() {
        // Shows the ad only when one exists and reports ready. Otherwise it only logs the reason
        // and sends no callback to the mediation listener, so the caller gets no failure event
        // from here.
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.show();
        } else {
            if (interstitialAd == null)
                Log.e(LOG_TAG, "interstitialAd == null");

            else if (!interstitialAd.isReady())
                Log.e(LOG_TAG, "interstitialAd is not ready, Intersititial ad only be show one time.");
        }
    }


    @Override
    public View getBannerView() {
        // Returns null when no banner exists: before requestBannerAd, after an unsupported size or
        // a non-Activity context, or after onDestroy. The null is only logged.
        if (pelvarixBanner == null)
        {
            Log.e(LOG_TAG, "call getBannerView(), but pelvarixBanner == null");
        }

        return pelvarixBanner;
    }

    @Override
    public void requestBannerAd(Context context,
                                MediationBannerListener listener, Bundle serverParameters,
                                AdSize adSize, MediationAdRequest mediationAdRequest,
                                Bundle bundle) {
        Log.d(LOG_TAG, "enter requestBannerAd");

        // A previous banner is destroyed before the new request, so this instance never holds two
        // banners. Banners are kept only in this field, never in the static map.
        if (pelvarixBanner != null)
        {
            pelvarixBanner.destroy();
            pelvarixBanner = null;
        }

        if (serverParameters.containsKey(AD_UNIT_KEY)) {
            String bannerId = serverParameters.getString(AD_UNIT_KEY);

            String zone;

            if (serverParameters.containsKey(AD_ZONE)) {
                zone = serverParameters.getString(AD_ZONE);
            } else {
                zone = ZONE_DEFAULT;
                Log.w(LOG_TAG, "Cannot find zone parameter, default is TW");
            }

            final PelvarixAdRequest vponRequest = getPelvarixAdRequestByMediationAdRequest(mediationAdRequest,
                    bundle);

            // As with interstitials, the banner needs an Activity. Any other context fails at once
            // with an invalid-request error, and pelvarixBanner stays null.
            if (context instanceof Activity) {
                final Activity activity = (Activity) context;

                // Vpon not support 320x100 so set null for this ad size currently.
                final PelvarixAdSize vponBannerSize = getPelvarixAdSizeByAdSize(adSize);

                // Check the ad size for Vpon.
                if (vponBannerSize == null) {
                    Log.e(LOG_TAG, "vponBannerSize is null");

                    listener.onAdFailedToLoad(
                            this,
                            AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }

                // Create the instance for the banner view.
                pelvarixBanner = new PelvarixBanner(activity, bannerId,
                        vponBannerSize, zone);

                pelvarixBanner.setAdListener(new PelvarixAdListener() {
                    // For banners, a click is inferred from either presenting a screen or leaving
                    // the application. This shared flag lets only the first of these events send
                    // onAdClicked for this banner.
                    boolean isSendClick = false;
                    @Override
                    public void onPelvarixDismissScreen(PelvarixAd ad) {
                        Log.d(LOG_TAG, "call onPelvarixDismissScreen");
                        // Dismissing only reports onAdClosed. Unlike the interstitial, the banner
                        // stays alive and reachable through getBannerView until the next request
                        // or onDestroy.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdClosed(PelvarixAdapter.this);
                                }
                            });
                        }
                    }

                    @Override
                    public void onPelvarixFailedToReceiveAd(PelvarixAd ad,
                                                         PelvarixErrorCode arg1) {
                        Log.e(LOG_TAG, "call onPelvarixFailedToReceiveAd");
                        final int admobErrorCode = mapPelvarixErrorCodeToAdMopErrorCode(arg1);
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdFailedToLoad(PelvarixAdapter.this, admobErrorCode);
                                }
                            });
                        }
                    }

                    @Override
                    public void onPelvarixLeaveApplication(PelvarixAd ad) {
                        Log.d(LOG_TAG, "call onPelvarixLeaveApplication");
                        // Call onAdLeftApplication.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdLeftApplication(PelvarixAdapter.this);
                                }
                            });
                        }

                        if (isSendClick == false) {
                            isSendClick = true;
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(LOG_TAG, "Call onAdClicked");
                                        listener.onAdClicked(PelvarixAdapter.this);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onPelvarixPresentScreen(PelvarixAd ad) {
                        Log.d(LOG_TAG, "call onPelvarixPresentScreen");

                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdOpened(PelvarixAdapter.this);
                                }
                            });
                        }

                        if (isSendClick == false) {
                            isSendClick = true;

                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(LOG_TAG, "Call onAdClicked");
                                        listener.onAdClicked(PelvarixAdapter.this);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onPelvarixReceiveAd(PelvarixAd ad) {
                        Log.d(LOG_TAG, "call onPelvarixReceiveAd");

                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdLoaded(PelvarixAdapter.this);
                                }
                            });
                        }
                    }
                });

                // The banner view already exists and is returned by getBannerView before any ad
                // arrives. onAdLoaded or onAdFailedToLoad is posted later by the listener above.
                pelvarixBanner.loadAd(vponRequest);

            } else {
                Log.e(LOG_TAG,
                        "context instanceof Activity is false");
                listener.onAdFailedToLoad(
                        this,
                        AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        } else {
            Log.e(LOG_TAG, "Cannot find bannerId parameter");
            listener.onAdFailedToLoad(this,
                    AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }
}
