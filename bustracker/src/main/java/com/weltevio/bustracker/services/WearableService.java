/*
 * Pushes one data item to paired wearables through the Wearable Data API once a Google API
 * connection is up, then stops itself. onCreate builds the client and starts connecting. The
 * onConnected callback calls sendNotification, which stores a title string and the launcher icon,
 * encoded as a PNG asset, under a fixed data path and then calls stopSelf. onDestroy disconnects
 * the client if it is still connected. Failures and suspensions are ignored, so after a failed
 * connection nothing is sent and nothing in this class stops the service.
 */
package com.weltevio.bustracker.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.weltevio.bustracker.R;

import java.io.ByteArrayOutputStream;

public class WearableService extends Service
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient apiClient;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service registers itself for both callbacks; connect() returns at once, so the item
        // is only sent later from onConnected.
        apiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
            .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
            .addApi(Wearable.API)
            .build();
        apiClient.connect();
    }

    @Override
    public void onDestroy() {
        // onCreate always assigns apiClient, so only the connection state needs checking here.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed, and the new
        // instance connects and sends again from onCreate.
        return Service.START_STICKY;
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        sendNotification();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    private void sendNotification() {
        // stopSelf below runs in either branch, so the service ends even when the client is not
        // connected and nothing is put.
        if (apiClient.isConnected()) {
            PutDataMapRequest mapRequest = PutDataMapRequest.create("/com/weltevio.bustracker/wearable/notification");
            mapRequest.getDataMap().putString(
                "com.moayzpp.bustracker.wearable.notification.title", "hello world!");

            Asset asset = toAsset(BitmapFactory.decodeResource(
                getResources(), R.drawable.ic_launcher));
            mapRequest.getDataMap().putAsset(
                "com.moayzpp.bustracker.wearable.notification.image", asset);

            PutDataRequest request = mapRequest.asPutDataRequest();
            // The returned pending result is not awaited before stopSelf.
            Wearable.DataApi.putDataItem(apiClient, request);
        }
        stopSelf();
    }

    private static Asset toAsset(Bitmap bitmap) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        return Asset.createFromBytes(byteStream.toByteArray());
    }
}
