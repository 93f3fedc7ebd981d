/*
 * Immutable snapshot of network facts. The matching Utils getters return "" for carrier and
 * MCC/MNC without a telephony service, "none" for network and connection type without an active
 * network, and false for both flags unless a network is connected, Wi-Fi also needing the Wi-Fi
 * type.
 */
package com.yahoo.uda.yi13n.internal;

/** The network: carrier, country, MCC/MNC, network and connection type, and whether it is up. */
public class ReachabilityData extends DataCapsuleBase {
    public final String mCarrier;
    public final String mCountryCode;
    public final String mMccMnc;
    public final String mNetworkType;
    public final String mConnectionType;
    public final boolean mIsNetworkReachable;
    public final boolean mIsWifiReachable;

    public ReachabilityData(String carrier, String countryCode, String mccMnc, String networkType, String connectionType,
                            boolean isNetworkReachable, boolean isWifiReachable) {
        mCarrier = carrier;
        mCountryCode = countryCode;
        mMccMnc = mccMnc;
        mNetworkType = networkType;
        mConnectionType = connectionType;
        mIsNetworkReachable = isNetworkReachable;
        mIsWifiReachable = isWifiReachable;
    }
}
