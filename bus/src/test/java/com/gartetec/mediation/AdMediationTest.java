package com.gartetec.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationBannerAdapter;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import transit.server.BusAppServer;
import transit.server.TransitServer;

/**
 * The ad code's job, and the example of the README: mediation names each adapter by class and
 * asks it for a banner and an interstitial from the ad server stand-in, then for placements the
 * stand-in has no ad for. It prints what each adapter reports.
 */
@RunWith(RobolectricTestRunner.class)
public class AdMediationTest {
    private final TransitServer server = BusAppServer.create();
    private final List<String> events = new ArrayList<String>();
    private Activity activity;

    @Before
    public void start() throws Exception {
        System.setProperty("ads.server", server.start());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        System.clearProperty("ads.server");
        server.stop();
    }

    @Test
    public void eachAdapterLoadsABannerAndAnInterstitialOrReportsNoFill() throws Exception {
        Object gartetec = Class.forName("com.gartetec.mediation.WSCustomAd").newInstance();
        CustomEventBanner customBanner = (CustomEventBanner) gartetec;
        customBanner.requestBannerAd(activity, recorder(CustomEventBannerListener.class, "WSCustomAd banner"),
                "bus-banner", AdSize.BANNER, request(), null);
        await(1);
        CustomEventInterstitial customInterstitial = (CustomEventInterstitial) gartetec;
        customInterstitial.requestInterstitialAd(activity,
                recorder(CustomEventInterstitialListener.class, "WSCustomAd interstitial"), "bus-interstitial", request(), null);
        await(2);
        customInterstitial.showInterstitial();
        events.add("WSCustomAd interstitial shown: " + shadowOf(activity).getNextStartedActivity().getStringExtra("html"));

        Object pelvarix = Class.forName("com.pelvarix.mediation.PelvarixAdapter").newInstance();
        MediationBannerAdapter banner = (MediationBannerAdapter) pelvarix;
        banner.requestBannerAd(activity, recorder(MediationBannerListener.class, "PelvarixAdapter banner"),
                pubid("pelvarix-banner"), AdSize.BANNER, request(), null);
        await(4);
        MediationInterstitialAdapter interstitial = (MediationInterstitialAdapter) pelvarix;
        interstitial.requestInterstitialAd(activity, recorder(MediationInterstitialListener.class, "PelvarixAdapter interstitial"),
                pubid("pelvarix-interstitial"), request(), null);
        await(5);
        interstitial.showInterstitial();

        customBanner.requestBannerAd(activity, recorder(CustomEventBannerListener.class, "WSCustomAd banner"),
                "unsold-banner", AdSize.BANNER, request(), null);
        customInterstitial.requestInterstitialAd(activity,
                recorder(CustomEventInterstitialListener.class, "WSCustomAd interstitial"), "unsold-interstitial", request(), null);
        banner.requestBannerAd(activity, recorder(MediationBannerListener.class, "PelvarixAdapter banner"),
                pubid("unsold"), AdSize.BANNER, request(), null);
        interstitial.requestInterstitialAd(activity, recorder(MediationInterstitialListener.class, "PelvarixAdapter interstitial"),
                pubid("unsold"), request(), null);
        await(10);
        for (String event : events) {
            System.out.println(event);
        }
        assertEquals(Arrays.asList(
                "WSCustomAd banner onAdLoaded: <html><body><p>Ride route 307 with a day pass</p></body></html>",
                "WSCustomAd interstitial onAdLoaded",
                "WSCustomAd interstitial shown: <html><body><p>New: the metro map in the app</p></body></html>",
                "PelvarixAdapter banner onAdLoaded",
                "PelvarixAdapter interstitial onAdLoaded",
                "PelvarixAdapter interstitial onAdOpened"), events.subList(0, 6));
        assertEquals(Arrays.asList(
                "PelvarixAdapter banner onAdFailedToLoad: 3",
                "PelvarixAdapter interstitial onAdFailedToLoad: 3",
                "WSCustomAd banner onAdFailedToLoad: 3",
                "WSCustomAd interstitial onAdFailedToLoad: 3"), sorted(events.subList(6, 10)));
        assertNotNull(banner.getBannerView());
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<String>(list);
        java.util.Collections.sort(copy);
        return copy;
    }

    /** Mediation's listener: records each call with its error code, or the page of a loaded banner view. */
    private <T> T recorder(Class<T> type, final String name) {
        InvocationHandler handler = (proxy, method, args) -> {
            String event = name + " " + method.getName();
            for (Object arg : args == null ? new Object[0] : args) {
                if (arg instanceof Integer) {
                    event += ": " + arg;
                } else if (arg instanceof View) {
                    event += ": " + shadowOf(findWebView((View) arg)).getLastLoadDataWithBaseURL().data;
                }
            }
            events.add(event);
            return null;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the listeners heard that many calls. */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 400 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, events.size());
    }

    private static Bundle pubid(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("pubid", id);
        return bundle;
    }

    private static MediationAdRequest request() {
        return new MediationAdRequest() {
            @Override
            public Date getBirthday() {
                return null;
            }

            @Override
            public Set<String> getKeywords() {
                return null;
            }
        };
    }
}
