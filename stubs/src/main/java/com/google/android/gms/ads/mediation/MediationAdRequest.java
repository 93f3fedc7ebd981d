// Stand-in for Google Mobile Ads' MediationAdRequest, which no registry serves: the request the mediation SDK
// hands an adapter.
package com.google.android.gms.ads.mediation;

import java.util.Date;
import java.util.Set;

public interface MediationAdRequest {
    Date getBirthday();

    Set<String> getKeywords();
}
