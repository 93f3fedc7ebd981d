// Stand-in for the Pelvarix ad SDK, which no registry serves: an ad of that network (banner or interstitial).
package com.pelvarix.ads;

public interface PelvarixAd {
    void loadAd(PelvarixAdRequest request);

    void destroy();
}
