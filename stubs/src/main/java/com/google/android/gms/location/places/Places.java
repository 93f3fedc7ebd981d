// Stand-in for the old Places API's entry point (play-services-places is not served).
// GEO_DATA_API is a real Play services Api whose client binds a Places service that this stand-in doesn't
// have, so a GoogleApiClient that adds it fails to connect, as on a device without the service.
package com.google.android.gms.location.places;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class Places {
    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = new Api<Api.ApiOptions.NoOptions>(
            "Places.GEO_DATA_API", new GeoDataClientBuilder(), new Api.ClientKey<GeoDataClient>());

    private Places() {
    }

    private static final class GeoDataClientBuilder
            extends Api.AbstractClientBuilder<GeoDataClient, Api.ApiOptions.NoOptions> {
        @Override
        public GeoDataClient buildClient(Context context, Looper looper, ClientSettings settings,
                Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                GoogleApiClient.OnConnectionFailedListener failedListener) {
            return new GeoDataClient(context, looper, settings, callbacks, failedListener);
        }
    }

    private static final class GeoDataClient extends GmsClient<IInterface> {
        GeoDataClient(Context context, Looper looper, ClientSettings settings,
                GoogleApiClient.ConnectionCallbacks callbacks,
                GoogleApiClient.OnConnectionFailedListener failedListener) {
            super(context, looper, 0, settings, callbacks, failedListener);
        }

        @Override
        protected String getStartServiceAction() {
            return "com.weltevio.stubs.places.GEO_DATA";
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.weltevio.stubs.places.GeoData";
        }

        @Override
        protected IInterface createServiceInterface(final IBinder binder) {
            return new IInterface() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
