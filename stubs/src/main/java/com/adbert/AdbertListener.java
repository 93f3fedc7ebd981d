// Stand-in for the Adbert ad SDK's AdbertListener, which no registry serves.
// The SDK tells it whether an ad came (onReceive) or not (onFailedReceive), and when an interstitial closes.
package com.adbert;

public abstract class AdbertListener {
    public abstract void onReceive(String msg);

    public abstract void onFailedReceive(String msg);

    public void onAdClosed() {
    }
}
