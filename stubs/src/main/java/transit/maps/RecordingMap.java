/*
 * Stand-in for the Google Maps renderer of Play services, which does not run here (getMapAsync
 * never answers under Robolectric). It implements the renderer's delegate interfaces
 * (IGoogleMapDelegate and the marker, polyline and camera-update delegates it hands out) with
 * dynamic proxies and records what the app's code does to the map: markers (with their tags),
 * polylines, the camera, the listeners; the projection shows the region around the camera, a camera
 * move is followed by the camera idle listener, and clickMarker/clickInfoWindow tap a marker.
 * `new GoogleMap(delegate)` is public, so the start and the tests hand `map` to a screen's
 * onMapReady, as the host would once the map is ready.
 */
package transit.maps;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;

public final class RecordingMap {
    /** The markers and polylines on the map, in the order they were added. */
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<PolylineOptions> polylines = new ArrayList<>();
    /** Every call the code made on the map, as "name(arguments)". */
    public final List<String> calls = new ArrayList<>();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    public final GoogleMap map;
    /** The listeners the code set (setOnCameraIdleListener, ...), by the setter's name. */
    private final Map<String, Object> listeners = new HashMap<>();
    /** Each marker's delegate and the tag the code gave it. */
    private final Map<MarkerOptions, Object> markerDelegates = new IdentityHashMap<>();
    private final Map<MarkerOptions, Object> tags = new IdentityHashMap<>();
    private boolean idlePosted;

    public RecordingMap() {
        initFactories();
        map = new GoogleMap((IGoogleMapDelegate) proxy(IGoogleMapDelegate.class, this::onMap));
    }

    /**
     * A map for a screen of this type when it draws on a map, else null: made before the screen,
     * as the host's maps are ready before its onCreate.
     */
    public static RecordingMap forScreen(Class<?> type) {
        return OnMapReadyCallback.class.isAssignableFrom(type) ? new RecordingMap() : null;
    }

    /** Hands the map to the screen, as the renderer would once the map is ready. */
    public void handTo(Object screen) {
        ((OnMapReadyCallback) screen).onMapReady(map);
    }

    /** What the map holds, one line each, for the start to print. */
    public String describe() {
        StringBuilder out = new StringBuilder("map: camera " + camera.target.latitude + ","
                + camera.target.longitude + " zoom " + camera.zoom);
        for (MarkerOptions marker : markers) {
            out.append("\n  marker ").append(marker.getTitle()).append(" @ ")
                    .append(marker.getPosition().latitude).append(',').append(marker.getPosition().longitude);
        }
        for (PolylineOptions line : polylines) {
            out.append("\n  polyline of ").append(line.getPoints().size()).append(" points");
        }
        return out.toString();
    }

    private interface Calls {
        Object call(Method method, Object[] args) throws Throwable;
    }

    private static Object proxy(Class<?> type, Calls calls) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName() + " stand-in";
                case "asBinder":
                    return null;
                default:
                    return calls.call(method, args == null ? new Object[0] : args);
            }
        });
    }

    /** Zero, false, an empty text or a recording proxy, as the method returns. */
    private static Object nothing(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == float.class) {
            return 0f;
        } else if (type == double.class) {
            return 0d;
        } else if (type == long.class) {
            return 0L;
        } else if (type == String.class) {
            return "";
        } else if (type.isInterface()) {
            return proxy(type, (m, a) -> nothing(m));
        }
        return null;
    }

    private Object onMap(Method method, Object[] args) {
        StringBuilder call = new StringBuilder(method.getName()).append('(');
        for (Object arg : args) {
            call.append(arg instanceof IObjectWrapper ? ObjectWrapper.unwrap((IObjectWrapper) arg) : arg).append(' ');
        }
        calls.add(call.append(')').toString());
        switch (method.getName()) {
            case "addMarker": {
                MarkerOptions options = (MarkerOptions) args[0];
                markers.add(options);
                Object delegate = proxy(method.getReturnType(), (m, a) -> onMarker(options, m, a));
                markerDelegates.put(options, delegate);
                return delegate;
            }
            case "addPolyline": {
                PolylineOptions options = (PolylineOptions) args[0];
                polylines.add(options);
                return proxy(method.getReturnType(), (m, a) -> m.getName().equals("getPoints")
                        ? options.getPoints() : m.getName().equals("remove") && polylines.remove(options) ? null : nothing(m));
            }
            case "clear":
                markers.clear();
                polylines.clear();
                return null;
            case "getCameraPosition":
                return camera;
            case "getProjection":
                return proxy(method.getReturnType(), (m, a) -> m.getName().equals("getVisibleRegion") ? visibleRegion() : nothing(m));
            case "moveCamera":
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                Object update = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                if (update instanceof CameraPosition) {
                    camera = (CameraPosition) update;
                }
                postIdle();
                return null;
            default:
                if (method.getName().startsWith("setOn") || method.getName().equals("setInfoWindowAdapter")) {
                    listeners.put(method.getName(), args[0]);
                    if (method.getName().equals("setOnMapLoadedCallback") && args[0] != null) {
                        new Handler(Looper.getMainLooper()).post(() -> fire("setOnMapLoadedCallback"));
                    }
                }
                return nothing(method);
        }
    }

    /** Once the camera has moved, the renderer tells the camera idle listener, after the code that moved it. */
    private void postIdle() {
        if (!idlePosted) {
            idlePosted = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                idlePosted = false;
                fire("setOnCameraIdleListener");
            });
        }
    }

    /** Calls the one method of the listener set through [setter], with [args]; false without one. */
    private Object fire(String setter, Object... args) {
        Object listener = listeners.get(setter);
        if (listener == null) {
            return false;
        }
        for (Class<?> cls = listener.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Class<?> type : cls.getInterfaces()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getParameterTypes().length == args.length) {
                        try {
                            return method.invoke(listener, args);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Taps the marker titled [title], as a user would: the marker click listener hears it. */
    public void clickMarker(String title) {
        fire("setOnMarkerClickListener", markerDelegates.get(marker(title)));
    }

    /** Taps the info window of the marker titled [title]. */
    public void clickInfoWindow(String title) {
        fire("setOnInfoWindowClickListener", markerDelegates.get(marker(title)));
    }

    private MarkerOptions marker(String title) {
        for (MarkerOptions marker : markers) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new IllegalArgumentException("no marker " + title);
    }

    /** The region a 411 x 731 dp screen shows around the camera at its zoom (256 dp tiles). */
    private VisibleRegion visibleRegion() {
        double lngSpan = 360 / Math.pow(2, camera.zoom) * 411 / 256;
        double latSpan = 360 / Math.pow(2, camera.zoom) * 731 / 256 * Math.cos(Math.toRadians(camera.target.latitude));
        LatLng southwest = new LatLng(camera.target.latitude - latSpan / 2, camera.target.longitude - lngSpan / 2);
        LatLng northeast = new LatLng(camera.target.latitude + latSpan / 2, camera.target.longitude + lngSpan / 2);
        return new VisibleRegion(new LatLng(southwest.latitude, southwest.longitude), new LatLng(southwest.latitude, northeast.longitude),
                new LatLng(northeast.latitude, southwest.longitude), northeast, new LatLngBounds(southwest, northeast));
    }

    /**
     * The real names of the marker delegate's methods that maps 20.x calls in shrunken form (its
     * Marker's calls, read from that class).
     */
    private static final Map<String, String> MARKER_NAMES = new HashMap<>();

    static {
        String[] names = {"zzj", "getPosition", "zzw", "setPosition", "zzm", "getTitle", "zzA", "setTitle", "zzl", "getSnippet",
            "zzy", "setSnippet", "zzI", "isVisible", "zzB", "setVisible", "zzk", "getId", "zzo", "remove", "zzi", "getTag",
            "zzz", "setTag", "zzD", "showInfoWindow", "zzE", "equalsRemote", "zzg", "hashCodeRemote"};
        for (int i = 0; i < names.length; i += 2) {
            MARKER_NAMES.put(names[i], names[i + 1]);
        }
    }

    private Object onMarker(MarkerOptions options, Method method, Object[] args) {
        switch (MARKER_NAMES.getOrDefault(method.getName(), method.getName())) {
            case "getTag":
                return tags.getOrDefault(options, ObjectWrapper.wrap(null));
            case "setTag":
                tags.put(options, args[0]);
                return null;
            case "equalsRemote":
                return markerDelegates.get(options) == args[0];
            case "hashCodeRemote":
                return System.identityHashCode(options);
            case "getPosition":
                return options.getPosition();
            case "setPosition":
                options.position((LatLng) args[0]);
                return null;
            case "getTitle":
                return options.getTitle();
            case "setTitle":
                options.title((String) args[0]);
                return null;
            case "getSnippet":
                return options.getSnippet();
            case "setSnippet":
                options.snippet((String) args[0]);
                return null;
            case "isVisible":
                return options.isVisible();
            case "setVisible":
                options.visible((Boolean) args[0]);
                return null;
            case "getId":
                return "m" + markers.indexOf(options);
            case "remove":
                markers.remove(options);
                return null;
            default:
                return nothing(method);
        }
    }

    /**
     * CameraUpdateFactory and BitmapDescriptorFactory need their delegates before use, which the
     * renderer hands them on the device; this gives them recording ones.
     */
    private void initFactories() {
        for (Class<?> factory : new Class<?>[] {CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
            for (Method init : factory.getDeclaredMethods()) {
                if (Modifier.isStatic(init.getModifiers()) && init.getReturnType() == void.class
                        && init.getParameterTypes().length == 1 && init.getParameterTypes()[0].isInterface()) {
                    try {
                        init.invoke(null, proxy(init.getParameterTypes()[0], this::onFactory));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** Camera updates become the camera position they lead to; bitmaps are just described. */
    private Object onFactory(Method method, Object[] args) {
        CameraPosition position;
        switch (method.getName()) {
            case "newCameraPosition":
                position = (CameraPosition) args[0];
                break;
            case "newLatLng":
                position = new CameraPosition((LatLng) args[0], camera.zoom, 0, 0);
                break;
            case "newLatLngZoom":
                position = new CameraPosition((LatLng) args[0], (Float) args[1], 0, 0);
                break;
            case "newLatLngBounds":
            case "newLatLngBoundsWithSize":
                LatLngBounds bounds = (LatLngBounds) args[0];
                double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                        bounds.northeast.longitude - bounds.southwest.longitude);
                float zoom = (float) Math.max(2, Math.min(18, Math.log(360 / Math.max(span, 1e-6)) / Math.log(2)));
                position = new CameraPosition(bounds.getCenter(), zoom, 0, 0);
                break;
            case "zoomTo":
                position = new CameraPosition(camera.target, (Float) args[0], 0, 0);
                break;
            case "zoomIn":
                position = new CameraPosition(camera.target, camera.zoom + 1, 0, 0);
                break;
            case "zoomOut":
                position = new CameraPosition(camera.target, camera.zoom - 1, 0, 0);
                break;
            default:
                if (method.getReturnType() == IObjectWrapper.class) {
                    return ObjectWrapper.wrap(method.getName());
                }
                return nothing(method);
        }
        return ObjectWrapper.wrap(position);
    }
}
