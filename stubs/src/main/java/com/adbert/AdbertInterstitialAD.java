// Stand-in for the Adbert ad SDK's interstitial, which no registry serves.
// There is no ad network here: loadAd() tells the listener, after the current message, that no ad was
// received, and show() has nothing to show.
package com.adbert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdbertInterstitialAD {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdbertListener listener;
    private boolean destroyed;

    public AdbertInterstitialAD(Context context) {
    }

    public void setMediationAPPID(String appId) {
    }

    public void setListener(AdbertListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onFailedReceive("no ad: the ad network cannot be reached");
                }
            }
        });
    }

    public void show() {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
