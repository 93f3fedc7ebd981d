// Stand-in for the Pelvarix ad SDK, which no registry serves: what an ad tells its user.
package com.pelvarix.ads;

public interface PelvarixAdListener {
    void onPelvarixReceiveAd(PelvarixAd ad);

    void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode);

    void onPelvarixPresentScreen(PelvarixAd ad);

    void onPelvarixDismissScreen(PelvarixAd ad);

    void onPelvarixLeaveApplication(PelvarixAd ad);
}
