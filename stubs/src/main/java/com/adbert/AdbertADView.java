// Stand-in for the Adbert ad SDK's banner view, which no registry serves.
// There is no ad network here: the view stays empty, and start() tells the listener, after the
// current message, that no ad was received, as the SDK does when it cannot reach its server.
package com.adbert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class AdbertADView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdbertListener listener;
    private boolean destroyed;

    public AdbertADView(Context context) {
        super(context);
    }

    public void setExpandVideo(ExpandVideoPosition position) {
    }

    public void setMode(AdbertOrientation orientation) {
    }

    public void setFullScreen(boolean fullScreen) {
    }

    public void setBannerSize(AdSize adSize) {
    }

    public void setMediationAPPID(String appId) {
    }

    public void setListener(AdbertListener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onFailedReceive("no ad: the ad network cannot be reached");
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
