// Stand-in for Google Mobile Ads' MediationAdapter, which no registry serves: the lifecycle calls that the
// mediation SDK makes on an ad network's adapter.
package com.google.android.gms.ads.mediation;

public interface MediationAdapter {
    void onDestroy();

    void onPause();

    void onResume();
}
