/*
 * Checks edge cases of the same adapters, using proxy listeners that record each call as its
 * method name plus at most one argument. The first test makes three refused banner requests and
 * then one against a server that refuses connections. The second test checks the no-session
 * banner, and the third walks an interstitial through show, load, dismiss and reload. The after
 * hook clears the server property and stops a server only when the test started one.
 */
package com.gartetec.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.gartetec.ads.WSAdInterstitial;
import com.gartetec.ads.WSAdListener;
import com.gartetec.ads.activities.WSAdActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.pelvarix.mediation.PelvarixAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import transit.server.BusAppServer;
import transit.server.TransitServer;

/** The rules the ad jobs rest on: invalid requests, errors without a server, an interstitial loaded once per show. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    private final List<String> events = new ArrayList<String>();
    /**
     * Built when the field is initialised, once per test instance, so each test has its own
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private TransitServer server;

    @After
    public void stop() {
        System.clearProperty("ads.server");
        if (server != null) {
            server.stop();
        }
    }

    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // With two or more arguments the second is recorded, which is the code after the
            // adapter; a lone Integer is recorded itself; otherwise only the name is kept. For
            // example, onAdFailedToLoad(adapter, 3) becomes "onAdFailedToLoad 3".
            events.add(method.getName() + (args != null && args.length > 1 ? " " + args[1] : args != null && args[0] instanceof Integer ? " " + args[0] : ""));
            return null;
        }));
    }

    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 400 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message lists the events, so a failure shows what did arrive.
        assertEquals(events.toString(), count, events.size());
    }

    /**
     * Shared request with a null birthday and null keywords, taken from the other test class.
     */
    private static final MediationAdRequest REQUEST = AdMediationTest.request();

    @Test
    public void pelvarixRefusesRequestsItCannotServeAndReportsNoNetwork() throws Exception {
        Bundle withId = new Bundle();
        withId.putString("pubid", "pelvarix-banner");
        PelvarixAdapter adapter = new PelvarixAdapter();
        MediationBannerListener listener = recorder(MediationBannerListener.class);
        // A bundle without pubid, a LARGE_BANNER size and an application context are each refused
        // at once: the three events arrive synchronously, with no await.
        adapter.requestBannerAd(activity, listener, new Bundle(), AdSize.BANNER, REQUEST, null);
        adapter.requestBannerAd(activity, listener, withId, AdSize.LARGE_BANNER, REQUEST, null);
        adapter.requestBannerAd(activity.getApplicationContext(), listener, withId, AdSize.BANNER, REQUEST, null);
        assertEquals(3, events.size());
        // No banner view is kept after refused requests.
        assertNull(adapter.getBannerView());
        // Only now is a server set, and it refuses connections, so the fourth request gets as far
        // as the network and fails there.
        System.setProperty("ads.server", "http://127.0.0.1:1");
        adapter.requestBannerAd(activity, listener, withId, AdSize.BANNER, REQUEST, null);
        await(4);
        // The three refusals share one event text, carrying the invalid-request code.
        assertEquals("onAdFailedToLoad " + AdRequest.ERROR_CODE_INVALID_REQUEST, events.get(0));
        assertEquals(events.get(0), events.get(1));
        assertEquals(events.get(0), events.get(2));
        assertEquals("onAdFailedToLoad " + AdRequest.ERROR_CODE_NETWORK_ERROR, events.get(3));
    }

    @Test
    public void aBannerWithoutASessionHasNoAd() throws Exception {
        System.setProperty("ads.server", "http://127.0.0.1:1");
        // Just after an interstitial closed (another test's), a banner reuses the cached ad: not here.
        WSAdActivity.isReturning();
        new WSCustomAd().requestBannerAd(activity, recorder(CustomEventBannerListener.class), "bus-banner", AdSize.BANNER, REQUEST, null);
        await(1);
        // Even with the server unreachable, the custom adapter reports no fill rather than a
        // network error.
        assertEquals("onAdFailedToLoad " + AdRequest.ERROR_CODE_NO_FILL, events.get(0));
    }

    @Test
    public void anInterstitialIsLoadedOncePerShow() throws Exception {
        server = BusAppServer.create();
        System.setProperty("ads.server", server.start());
        WSAdInterstitial interstitial = new WSAdInterstitial(activity, "bus-interstitial");
        interstitial.setWSAdListener(recorder(WSAdListener.class));
        interstitial.show();
        // Calling show before any load starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        interstitial.loadAd();
        await(1);
        // Loaded and not shown yet: no new request.
        interstitial.loadAd();
        // A fixed wait instead of await, because the expectation is that nothing arrives; 200 ms
        // plus an idle gives a second request time to show up.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        interstitial.show();
        // Showing uses up the loaded ad, so isReady is false until the next load.
        assertFalse(interstitial.isReady());
        // Running the started ad activity through to destroy reports onDismissScreen and lets the
        // next load go out.
        Robolectric.buildActivity(WSAdActivity.class, shadowOf(activity).getNextStartedActivity()).setup().destroy();
        interstitial.loadAd();
        await(3);
        assertEquals("[onReceiveAd, onDismissScreen, onReceiveAd]", events.toString());
    }
}
