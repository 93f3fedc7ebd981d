package com.yahoo.uda.yi13n.impl;

import android.content.Context;

import com.yahoo.actorkit.EmbraceBridge;
import com.yahoo.uda.yi13n.internal.ReachabilityData;
import com.yahoo.uda.yi13n.internal.Utils;

import java.util.Properties;

/**
 * Provider whose data is a ReachabilityData snapshot of the carrier and network state.
 */
public class ReachabilityDataProvider extends ProviderBase {
    public ReachabilityDataProvider(String name,EmbraceBridge embraceBridge,Properties config,Context context) {
        super(name,embraceBridge,config,context);
    }

    /**
     * Update reachability data.
     * this is called from actor thread context. We don't have to postToThreadWrapper it
     */
    @Override
    protected void updateData() {
        super.updateData();
        // Each refresh builds a new object rather than changing the old one, so objects already
        // returned by getData keep their values.
        mData = new ReachabilityData(Utils.getCarrier(mContext), Utils.getCountryCode(), Utils.getMCCMNC(mContext), Utils.getNetworkType(mContext), Utils.getConnectionType(mContext),
                Utils.isNetworkReachable(mContext),Utils.isWifiReachable(mContext));
        notifyObservers();
    }

    /**
     * Blocks the caller until updateData has run, so a getData call right after it sees the fresh
     * snapshot.
     */
    protected void forceRefreshSync() {
        runSync(new Runnable() { // block it, since we would love to get the reachability info
            public void run() {
                updateData();
            }
        });
    }

}
