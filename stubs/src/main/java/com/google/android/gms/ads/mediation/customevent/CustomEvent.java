// Stand-in for Google Mobile Ads' CustomEvent, which no registry serves: the lifecycle calls that the
// mediation SDK makes on a custom-event adapter.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {
    void onDestroy();

    void onPause();

    void onResume();
}
