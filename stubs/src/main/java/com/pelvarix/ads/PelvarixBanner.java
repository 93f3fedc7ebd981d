// Stand-in for the Pelvarix ad SDK, which no registry serves: a banner view that asks the ad server stand-in
// for its ad (see PelvarixLoader) and shows nothing else.
package com.pelvarix.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class PelvarixBanner extends RelativeLayout implements PelvarixAd {
    private final Activity activity;
    private final String bannerId;
    private final PelvarixAdSize size;
    private final String zone;
    private PelvarixAdListener listener;

    public PelvarixBanner(Activity activity, String bannerId, PelvarixAdSize size, String zone) {
        super(activity);
        this.activity = activity;
        this.bannerId = bannerId;
        this.size = size;
        this.zone = zone;
    }

    public void setAdListener(PelvarixAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd(PelvarixAdRequest request) {
        PelvarixLoader.load(activity, this, listener, "type=banner&id=" + bannerId + "&zone=" + zone
                + "&w=" + size.width + "&h=" + size.height, request, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void destroy() {
        listener = null;
    }
}
