/*
 * Checks two parts of the ad setup. The dashboard hosts a BannerFragment whose frame holds an
 * AdView. AdbertMediation reports load results to the mediation listeners. Listener callbacks
 * append labelled lines to the shared events list, so one assertion checks both which callbacks
 * ran and their order.
 */
package com.weltevio.bustracker.adverts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.DashboardActivity;
import com.weltevio.bustracker.fragments.BannerFragment;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every listener created in a test appends to this list, so it records the order of events
     * across all requests.
     */
    private final List<String> events = new ArrayList<>();

    private CustomEventBannerListener bannerListener(final String name) {
        return new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                events.add(name + " loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                events.add(name + " failed " + errorCode);
            }
        };
    }

    @Test
    public void dashboardShowsTheBannerFrame() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        BannerFragment banner = (BannerFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_banner);
        ViewGroup frame = (ViewGroup) banner.getView();
        assertTrue(frame.isShown());
        // The frame reserves at least 48 dp converted to pixels for the current screen density,
        // even before any ad is shown.
        assertEquals(CommonUtils.dpToPx(dashboard.getResources(), 48), frame.getMinimumHeight());
        assertTrue(frame.getChildAt(0) instanceof AdView);
    }

    @Test
    public void mediationReportsEachAdbertAnswerToTheMediationSdk() {
        // The mediation SDK's part: it asks the adapter for ads and listens.
        AdbertMediation mediation = new AdbertMediation();
        // showInterstitial is called before any interstitial was requested, and the assertion
        // below shows that no event comes of it.
        mediation.showInterstitial();
        // The second requestBannerAd replaces this request, so the "first" listener never gets a
        // callback.
        mediation.requestBannerAd(app, bannerListener("first"), "app", AdSize.SMART_BANNER, null, null);
        mediation.requestBannerAd(app, bannerListener("second"), "app", AdSize.SMART_BANNER, null, null);
        mediation.requestInterstitialAd(app, new CustomEventInterstitialListener() {
            @Override
            public void onAdLoaded() {
                events.add("interstitial loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                events.add("interstitial failed " + errorCode);
            }

            @Override
            public void onAdClosed() {
                events.add("interstitial closed");
            }
        }, "app", null, null);
        // The adapter's callbacks are posted to the main looper, so nothing reaches events until
        // the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        // The replaced banner is never heard from; the network can't be reached, so both fail.
        assertEquals(Arrays.asList("second failed 2", "interstitial failed 2"), events);

        events.clear();
        mediation.requestBannerAd(app, bannerListener("third"), "app", AdSize.SMART_BANNER, null, null);
        // onDestroy comes before the looper runs the pending "third" callback, and the empty list
        // shows that callback is dropped.
        mediation.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), events);
    }
}
