/*
 * Tests WearableService's onConnected path without any Play services. The first test swaps the
 * service's private apiClient field, by reflection, for RecordingApiClient, which is always
 * connected, and then calls onConnected. From the recorded call it pulls the PutDataRequest to
 * check the path, the serialized data map and the single asset, which is the launcher icon as PNG.
 * It then checks that the service stopped itself and that destroying it disconnected the client.
 * The second test keeps the client the service built, which never connects, and checks only that
 * the service stops.
 */
package com.weltevio.bustracker.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataRequest;
import com.weltevio.bustracker.R;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WearableServiceTest {
    /**
     * Stands in for the Play services connection behind the service's GoogleApiClient, which never
     * connects here: a connected client that records the calls the code enqueues (the data items
     * it puts) instead of sending them to a watch.
     */
    static class RecordingApiClient extends GoogleApiClient {
        /**
         * Every call handed to enqueue, in order; dataItem indexes into this list, so index 0 is
         * the first put.
         */
        final List<Object> calls = new ArrayList<>();
        /**
         * Starts true so the service sees a connected client; disconnect flips it, which the first
         * test checks after destroy.
         */
        boolean connected = true;

        @Override
        public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
            calls.add(call);
            return call;
        }

        /** The data item a recorded call puts. */
        PutDataRequest dataItem(int call) throws IllegalAccessException {
            // Only the recorded call class's own declared fields are scanned, not its
            // superclasses'. The first one typed PutDataRequest is returned, and null when there
            // is none. An index past the recorded calls throws IndexOutOfBoundsException.
            for (Field field : calls.get(call).getClass().getDeclaredFields()) {
                if (field.getType() == PutDataRequest.class) {
                    // Needed to read a field that is not public.
                    field.setAccessible(true);
                    return (PutDataRequest) field.get(calls.get(call));
                }
            }
            return null;
        }

        /**
         * Returns the main looper, the one the test thread idles.
         */
        @Override public Looper getLooper() { return Looper.getMainLooper(); }
        @Override public boolean isConnected() { return connected; }
        /**
         * Only records the state; the first test reads it after destroy.
         */
        @Override public void disconnect() { connected = false; }
        // Not called by the service.
        @Override public boolean hasConnectedApi(Api<?> api) { throw new UnsupportedOperationException(); }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { throw new UnsupportedOperationException(); }
        @Override public void connect() { throw new UnsupportedOperationException(); }
        @Override public ConnectionResult blockingConnect() { throw new UnsupportedOperationException(); }
        @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { throw new UnsupportedOperationException(); }
        @Override public void reconnect() { throw new UnsupportedOperationException(); }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
        @Override public void stopAutoManage(FragmentActivity activity) { throw new UnsupportedOperationException(); }
        @Override public boolean isConnecting() { throw new UnsupportedOperationException(); }
        @Override public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { throw new UnsupportedOperationException(); }
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { throw new UnsupportedOperationException(); }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { throw new UnsupportedOperationException(); }
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { throw new UnsupportedOperationException(); }
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { throw new UnsupportedOperationException(); }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { throw new UnsupportedOperationException(); }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { throw new UnsupportedOperationException(); }
    }

    @Test
    public void connectedServicePutsItsNotificationForTheWatch() throws Exception {
        // create() runs onCreate, where the service builds its own client. The field is replaced
        // after that and before onConnected, so the put goes to the recorder.
        ServiceController<WearableService> controller = Robolectric.buildService(WearableService.class).create();
        // Play services connects the client and calls back, as it would on a phone with a watch.
        RecordingApiClient client = new RecordingApiClient();
        // Throws NoSuchFieldException if the service's field is renamed.
        Field apiClient = WearableService.class.getDeclaredField("apiClient");
        apiClient.setAccessible(true);
        apiClient.set(controller.get(), client);
        controller.get().onConnected(null);

        PutDataRequest request = client.dataItem(0);
        assertEquals("/com/weltevio.bustracker/wearable/notification", request.getUri().getPath());
        // The data map, serialized: its keys and strings stand in it as written.
        String data = new String(request.getData(), StandardCharsets.UTF_8);
        // Keys and the title value are checked by substring in the UTF-8 decoding of the
        // serialized bytes.
        assertTrue(data.contains("com.moayzpp.bustracker.wearable.notification.title") && data.contains("hello world!")
                && data.contains("com.moayzpp.bustracker.wearable.notification.image"));
        // The expected asset is built the same way: the launcher drawable decoded and compressed
        // to PNG at quality 100. Assets from identical bytes compare equal, and the request must
        // hold exactly that one.
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        BitmapFactory.decodeResource(controller.get().getResources(), R.drawable.ic_launcher)
                .compress(Bitmap.CompressFormat.PNG, 100, icon);
        assertEquals(Collections.singletonList(Asset.createFromBytes(icon.toByteArray())),
                new ArrayList<>(request.getAssets().values()));

        // The service called stopSelf after the put.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // destroy() ended in disconnect() on the swapped-in client.
        assertFalse(client.connected);
    }

    @Test
    public void unconnectedServiceSendsNothingAndStops() {
        // The client the service built itself: there are no Play services here, so it never
        // connects (a put on it would throw).
        WearableService service = Robolectric.buildService(WearableService.class).create().get();
        // onConnected is called although the service's own client never connected; the only effect
        // checked is that the service stops.
        service.onConnected(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
