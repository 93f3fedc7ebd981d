/*
 * Builds a black frame at least 48dp tall that holds a smart-banner AdView, and requests an ad as
 * soon as the view is created. The host window is switched to a translucent pixel format in
 * onCreate. The adView field is created in onCreateView and cleared in onDestroy. Resume, pause
 * and destroy are forwarded to the ad view only while the field is set, so lifecycle calls before
 * the view exists or after destruction are skipped.
 */
package com.weltevio.bustracker.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.util.CommonUtils;

public class BannerFragment extends Fragment {
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This changes the pixel format of the host activity's whole window, not only this
        // fragment's area.
        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Activity activity = getActivity();
        Resources resources = activity.getResources();
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.black));
        // Keeps a 48dp strip reserved even before an ad has loaded and sized the AdView.
        layout.setMinimumHeight(CommonUtils.dpToPx(resources, 48));
        String unitId = AppConfig.getAdUnitId();
        adView = new AdView(getActivity());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(unitId);
        // The emulator is registered as a test device, so requests made from an emulator get test
        // ads.
        AdRequest adReq = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(adReq);
        layout.addView(adView);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before the superclass call and the field is nulled, so any
        // later resume or pause call finds nothing to forward to.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }
}
