package com.weltevio.bustracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.weltevio.bustracker.activities.base.DashboardActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import transit.maps.RecordingMap;

/**
 * The start: creates the app from its manifest (BusTrackerApp runs for real) and starts the
 * launcher activity, or the one named with -Drun.activity= (extras: -Drun.extras=key=value,...),
 * with the bus server stand-in running on 127.0.0.1 and the app pointed at it.
 * Then it does the steps of -Drun.steps= (';'-separated: click:ID_OR_TEXT, type:ID=TEXT,
 * menu:ID_OR_TITLE, back, wait) and after the start and each step prints the top activity and the
 * texts of its visible views (and what a screen's map holds: a map screen gets the map stand-in in
 * onMapReady, as the renderer would hand it), and writes target/start-N.png. With no properties
 * it is the start's test: the dashboard opens with its buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartTest {
    @Rule
    public final ServerRule server = new ServerRule();

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Activity, RecordingMap> maps = new IdentityHashMap<>();
    private final Map<Class<?>, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();
    private int shot;
    /** The device position of -Drun.location=LAT,LON, reported to each screen the start opens. */
    private Location location;

    @Test
    public void start() throws Exception {
        // -Drun.grant=PERMISSION,...: granted as the user would on the system's prompt.
        for (String permission : System.getProperty("run.grant", "").split(",")) {
            if (!permission.isEmpty()) {
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission." + permission);
            }
        }
        String name = System.getProperty("run.activity", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (String pair : System.getProperty("run.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Class<? extends Activity> first = name.isEmpty() ? DashboardActivity.class
                : Class.forName(name.startsWith(".") ? "com.weltevio.bustracker" + name : name)
                        .asSubclass(Activity.class);
        String[] where = System.getProperty("run.location", "").split(",");
        if (where.length == 2) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(where[0]));
            location.setLongitude(Double.parseDouble(where[1]));
            shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        }
        launch(first, intent);
        print("start");

        String steps = System.getProperty("run.steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                step(step.trim());
                print(step.trim());
            }
        }
        if (name.isEmpty() && steps.isEmpty()) {
            Activity dashboard = top();
            assertEquals(DashboardActivity.class, dashboard.getClass());
            for (int id : new int[] {R.id.button_search, R.id.button_nearby, R.id.button_directions,
                    R.id.button_favorites, R.id.button_1, R.id.button_4, R.id.button_9}) {
                assertTrue(dashboard.findViewById(id).isShown());
            }
        }
    }

    private void launch(Class<? extends Activity> type, Intent intent) {
        // The map stand-in, made before the screen as the host's maps are ready before its onCreate,
        // and handed over as the renderer would once the map is ready.
        RecordingMap map = OnMapReadyCallback.class.isAssignableFrom(type) ? new RecordingMap() : null;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        controller.create().start().postCreate(null).resume();
        stack.push(controller);
        if (location != null) {
            shadowOf(locationManager()).simulateLocation(location);
        }
        if (map != null) {
            maps.put(controller.get(), map);
            ((OnMapReadyCallback) controller.get()).onMapReady(map.map);
        }
        controller.visible().topActivityResumed(true);
        settle();
    }

    private LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    private Activity top() {
        return stack.peek().get();
    }

    /**
     * Runs the main looper and follows the activities that the top one starts or finishes; a
     * started IntentService handles its intent (here, on this thread).
     */
    private void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(top().getApplication()).getNextStartedService();
            Intent next = service != null ? null : shadowOf(top()).getNextStartedActivity();
            if (service != null) {
                runService(service);
            } else if (next != null && next.getComponent() != null) {
                try {
                    launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else if (next != null) {
                // Another app's screen (a browser, a share target): shown as the intent.
                System.out.println("started outside the app: " + next.getAction() + " " + next.getDataString() + " " + next.getExtras());
            } else if (top().isFinishing() && stack.size() > 1) {
                Activity done = stack.pop().pause().stop().destroy().get();
                // A result set by the finished screen goes back to the one that started it.
                if (shadowOf(done).getResultIntent() != null) {
                    shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                stack.peek().resume();
            } else {
                return;
            }
        }
    }

    private void runService(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildIntentService(
                        type.asSubclass(IntentService.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else if (android.app.Service.class.isAssignableFrom(type)) {
                // Any other started service keeps running: one instance takes each intent.
                services.computeIfAbsent(type, t -> Robolectric.buildService(t.asSubclass(android.app.Service.class)).create())
                        .withIntent(intent).startCommand(0, services.size());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void step(String step) throws Exception {
        Activity activity = top();
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("click:")) {
            View view = find(root(activity), arg);
            if (view == null) {
                throw new IllegalArgumentException("no view " + arg);
            }
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
            ClickableSpan[] links = text instanceof Spanned
                    ? ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) : new ClickableSpan[0];
            // A text inside a clickable view (a tab, a list row) clicks the view it stands in.
            boolean clicked = links.length > 0;
            if (clicked) {
                // A text with links: its first link is tapped.
                links[0].onClick(view);
            } else {
                clicked = view.performClick();
            }
            while (!clicked && view.getParent() instanceof ViewGroup && !(view.getParent() instanceof android.widget.AdapterView)) {
                view = (View) view.getParent();
                clicked = view.performClick();
            }
            if (!clicked && view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
        } else if (step.startsWith("type:")) {
            String id = arg.substring(0, arg.indexOf('='));
            String text = arg.substring(arg.indexOf('=') + 1);
            View view = find(root(activity), id);
            if (view instanceof android.widget.Spinner) {
                // A spinner picks the item with that text, as from its drop-down.
                android.widget.Spinner spinner = (android.widget.Spinner) view;
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                        spinner.setSelection(i);
                    }
                }
            } else {
                ((TextView) view).setText(text);
            }
        } else if (step.startsWith("tap:")) {
            // tap:ID=X,Y touches the view at the window's pixel (X, Y), as seen in the picture.
            View view = find(activity.getWindow().getDecorView(), arg.substring(0, arg.indexOf('=')));
            String[] xy = arg.substring(arg.indexOf('=') + 1).split(",");
            int[] at = new int[2];
            view.getLocationInWindow(at);
            float x = Float.parseFloat(xy[0]) - at[0], y = Float.parseFloat(xy[1]) - at[1];
            long now = android.os.SystemClock.uptimeMillis();
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, y, 0));
        } else if (step.startsWith("menu:")) {
            Menu menu = shadowOf(activity).getOptionsMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (arg.equals(idName(item.getItemId())) || arg.equals(String.valueOf(item.getTitle()))) {
                    activity.onOptionsItemSelected(item);
                    break;
                }
            }
        } else if (step.equals("back")) {
            activity.onBackPressed();
        } else if (step.equals("wait")) {
            // Time passes: for the app's background tasks and timers, and its delayed messages.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
    }

    /** The open dialog's window when a dialog shows over the screen, else the screen's. */
    private View root(Activity activity) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The visible view whose id name or text is the given one. */
    private View find(View view, String key) {
        if (!view.isShown()) {
            return null;
        }
        if (key.equals(idName(view.getId()))
                || (view instanceof TextView && key.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String idName(int id) {
        try {
            return id == View.NO_ID ? "" : top().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void print(String after) throws Exception {
        Activity activity = top();
        StringBuilder out = new StringBuilder("== after " + after + ": " + activity.getClass().getName());
        CharSequence title = activity.getTitle();
        out.append("\ntitle: ").append(title);
        texts(activity.getWindow().getDecorView(), out);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\ndialog:");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (maps.containsKey(activity)) {
            out.append('\n').append(maps.get(activity).describe());
        }
        System.out.println(out);

        View root = activity.getWindow().getDecorView().getRootView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File("target", "start-" + (shot++) + ".png");
                try (FileOutputStream png = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                }
                System.out.println("picture: " + file.getAbsolutePath());
            } catch (RuntimeException | LinkageError e) {
                System.out.println("picture: not drawn here (" + e + ")");
            }
        }
    }

    private void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  [").append(idName(view.getId())).append("] ")
                    .append(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof android.webkit.WebView) {
            out.append("\n  [").append(idName(view.getId())).append("] page ")
                    .append(shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
