/*
 * Drives an app on Robolectric from system properties. firstIntent builds the first screen's
 * intent; run grants permissions, sets a device location and launches the start, then calls settle
 * and print after the start and after each step. The stack of ActivityControllers is the runner's
 * record of open screens, and every lifecycle move goes through it. settle repeatedly idles the
 * main looper, consumes the services and activities the application recorded, and pops finished
 * screens. Results pass from a closing screen to the one below through requestCodes and forResult.
 * find, shows and root locate views by id entry name or text, on an open dialog before the top
 * screen.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import transit.maps.RecordingMap;

/**
 * The start's runner that both apps' StartTest share, on Robolectric as this machine's Android
 * host. It opens the first screen (the launcher, or -Drun.activity= with -Drun.data= and
 * -Drun.extras=), grants -Drun.grant= and reports the device position of -Drun.location=, then
 * does the steps of -Drun.steps= (';'-separated: click:ID_OR_TEXT, longclick:ID_OR_TEXT,
 * type:ID=TEXT, drag:FROM_TEXT=TO_TEXT, menu:ID_OR_TITLE, back, wait, tap:ID=X,Y). After the
 * start and each step it prints the top screen, the texts of its visible views with their id
 * names, an open dialog, the page a WebView loaded and what a screen's map holds, and writes target/start-N.png. It follows the screens
 * that each one starts and closes (one not in the build, or of another app, is printed as its
 * intent), and runs the services they start as the system would. A screen with a map gets the map
 * stand-in as it starts. What an app shows outside views (Compose) comes in through
 * {@link #clickOther}, {@link #longClickOther}, {@link #typeOther} and {@link #printOther}.
 */
public class StartRunner {
    private final String pkg;
    /**
     * The head is the top screen: push and peek use it, and giveResult's asker is found by
     * skipping the head.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Keyed by instance identity, so each screen object has its own map.
     */
    private final Map<Activity, RecordingMap> maps = new IdentityHashMap<>();
    /**
     * One controller per service class, created on the first start and reused for every later
     * intent to that class.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The request code of each intent started (-1: started for no result), by the intent. */
    private final Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
    /** The screens started for a result. */
    private final Set<Activity> forResult = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The device position of -Drun.location=LAT,LON, reported to each screen opened. */
    private Location location;
    /**
     * Numbers the picture files from 0, once per picture attempted.
     */
    private int shot;
    /**
     * How many texts of spokenBy have been printed so far; reset when a new TextToSpeech instance
     * appears.
     */
    private int spokenShown;
    private TextToSpeech spokenBy;
    /**
     * The last TextToSpeech told it initialised, so each instance gets onInit only once.
     */
    private TextToSpeech connected;

    /** [pkg] is the app's package: a -Drun.activity= with a leading dot is a class of it. */
    public StartRunner(String pkg) {
        this.pkg = pkg;
    }

    /** The first screen's intent: -Drun.activity= else the launcher, with -Drun.data= and -Drun.extras=. */
    public Intent firstIntent(Class<? extends Activity> launcher) {
        // A TextExtras, so string extras given on the command line can also be read as numbers.
        Intent intent = new TextExtras();
        String name = System.getProperty("run.activity", "");
        // An empty name picks the launcher. A leading dot is appended to pkg, so ".Main" with pkg
        // "a.b" gives "a.b.Main"; any other name is used as is.
        intent.setClassName(RuntimeEnvironment.getApplication(), name.isEmpty() ? launcher.getName()
                : name.startsWith(".") ? pkg + name : name);
        String data = System.getProperty("run.data", "");
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        // Pairs look like "k=v,k2=v2". A pair with no '=' or with '=' first (eq ≤ 0) is skipped,
        // and the value keeps any later '='. An empty property gives one empty pair, which is
        // skipped.
        for (String pair : System.getProperty("run.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return intent;
    }

    /** Opens the intent's screen as the start, then does each step, printing the screen after each. */
    public void run(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each name is prefixed, so CAMERA becomes android.permission.CAMERA; empty entries are
        // skipped.
        for (String permission : System.getProperty("run.grant", "").split(",")) {
            if (!permission.isEmpty()) {
                // Granted as the user would on the system's prompt.
                shadowOf(app).grantPermissions("android.permission." + permission);
            }
        }
        String[] where = System.getProperty("run.location", "").split(",");
        // Only exactly two comma-separated parts set a location; a non-number in either throws
        // NumberFormatException.
        if (where.length == 2) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(where[0]));
            location.setLongitude(Double.parseDouble(where[1]));
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // Set as last known location here; launch also simulates it again for each new screen.
            shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        launch(intent);
        settle();
        print("start");
        // Steps are trimmed and empty ones skipped, so "a;;b;" runs a and then b.
        for (String step : System.getProperty("run.steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                step(step.trim());
                settle();
                print(step.trim());
            }
        }
    }

    /** The screen on top; null before the start. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Clicks what shows [text] outside the views (e.g. Compose); false when nothing does. */
    protected boolean clickOther(String text) {
        return false;
    }

    /** Adds the texts that the screen shows outside the views (e.g. Compose), a line each. */
    protected void printOther(StringBuilder out) {
    }

    /** Long-presses what shows [text] outside the views (e.g. Compose); false when nothing does. */
    protected boolean longClickOther(String text) {
        return false;
    }

    /** Types [text] into the field [key] outside the views (e.g. Compose); false when none shows. */
    protected boolean typeOther(String key, String text) {
        return false;
    }

    /** Opens the screen; the one below pauses, and stops once this one shows (or goes, when finishing). */
    private void launch(Intent intent) {
        // A class missing from the classpath is printed and no screen is pushed.
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("not in the build: " + intent + " " + intent.getExtras());
            return;
        }
        // With CLEAR_TOP, the stack is walked from the top down, so the nearest open screen of
        // that class is reused. Screens above it are destroyed without giving results, and it gets
        // onNewIntent, restart and resume.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> open : stack) {
                if (open.get().getClass() == type) {
                    // The screen already open takes the intent; the ones above it close.
                    while (stack.peek() != open) {
                        stack.pop().pause().stop().destroy();
                    }
                    open.newIntent(intent).restart().resume().topActivityResumed(true);
                    return;
                }
            }
        }
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            // The screen below pauses before the new one is created, and it stops only after the
            // new one is visible, as on a device.
            below.pause();
        }
        // Looked up before create, so the map can be handed over before the screen becomes
        // visible; null when the screen class takes no map.
        RecordingMap map = RecordingMap.forScreen(type);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // postCreate(null): the screen starts with no saved state.
        controller.create().start().postCreate(null).resume();
        stack.push(controller);
        // Removed so each recorded intent is matched once. A code of 0 or more marks a screen
        // started for a result; -1 or no entry marks one that is not.
        Integer requestCode = requestCodes.remove(intent);
        if (requestCode != null && requestCode >= 0) {
            forResult.add(controller.get());
        }
        // Each newly opened screen gets the location as a fresh update.
        if (location != null) {
            shadowOf(locationManager()).simulateLocation(location);
        }
        if (map != null) {
            maps.put(controller.get(), map);
            map.handTo(controller.get());
        }
        controller.visible().topActivityResumed(true);
        // The view tree is searched only after visible(), once the screen's own views are in
        // place.
        if (map == null) {
            // a map drawn by a view of the screen's own (a Compose AndroidView) is handed there
            View mapView = mapView(controller.get().getWindow().getDecorView());
            if (mapView != null) {
                map = RecordingMap.forScreen(mapView.getClass());
                maps.put(controller.get(), map);
                map.handTo(mapView);
            }
        }
        // When the screen below called finish while starting this one, it is destroyed here, and
        // its result goes to the screen now under the new top.
        if (below != null) {
            below.stop();
            if (below.get().isFinishing()) {
                stack.remove(below);
                below.destroy();
                if (stack.size() > 1) {
                    // skip(1) gives the second screen from the top; the size check guarantees one
                    // exists.
                    giveResult(below.get(), stack.stream().skip(1).findFirst().get().get());
                }
            }
        }
    }

    /**
     * A screen started for a result gives the one that started it its result, with or without
     * data (RESULT_CANCELED when it set none), as the system does.
     */
    private void giveResult(Activity done, Activity asker) {
        // Removing from forResult makes a result go out once, and only from screens that were
        // started for one.
        if (forResult.remove(done)) {
            // receiveResult matches done's own intent against the requests the asker recorded, so
            // the result reaches the right request code.
            shadowOf(asker).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
    }

    /** The first view that takes a map when it is ready; null when none does. */
    private static View mapView(View view) {
        // Depth first: the view itself, then its children in index order.
        if (RecordingMap.forScreen(view.getClass()) != null) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = mapView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Runs the main looper and follows the screens that the top one starts or closes, and the
     * services started.
     */
    private void settle() {
        Application app = RuntimeEnvironment.getApplication();
        // At most 20 rounds, so a screen that keeps starting things cannot hang the run. Each
        // round handles one event, and the method returns once nothing is left.
        for (int round = 0; round < 20 && !stack.isEmpty(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Moves each request code the top screen recorded into requestCodes, where launch
            // looks it up.
            for (ShadowActivity.IntentForResult started; (started = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                requestCodes.put(started.intent, started.requestCode);
            }
            TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // Only a new instance gets onInit SUCCESS; continue starts another round so the looper
            // runs what onInit posted.
            if (speech != null && speech != connected) {
                // The speech service connects to a new TextToSpeech.
                connected = speech;
                shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                continue;
            }
            // Services go first: an activity intent is read only in a round where no service
            // intent is waiting.
            Intent service = shadowOf(app).getNextStartedService();
            Intent next = service != null ? null : shadowOf(app).getNextStartedActivity();
            if (service != null) {
                runService(service);
            } else if (next != null && next.getComponent() != null) {
                launch(next);
            } else if (next != null && next.getPackage() != null && next.getPackage().equals(app.getPackageName())
                    && app.getPackageManager().resolveActivity(next, 0) != null) {
                // A link for this app (its redirect URI): the screen whose filter takes it.
                launch(new Intent(next).setClassName(app, app.getPackageManager().resolveActivity(next, 0).activityInfo.name));
            } else if (next != null && TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(next.getAction())) {
                // The speech engine's voice data check: its data is there.
                shadowOf(top()).receiveResult(next, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
            } else if (next != null) {
                // Another app's screen (a browser, a share target): shown as the intent.
                System.out.println("started outside the app: " + next.getAction() + " " + next.getDataString() + " " + next.getExtras());
            } else if (top().isFinishing() && stack.size() > 1) {
                Activity done = stack.pop().pause().stop().destroy().get();
                giveResult(done, top());
                stack.peek().restart().resume().topActivityResumed(true);
            } else {
                // Nothing left to handle: the app has settled.
                return;
            }
        }
    }

    /** An IntentService handles its intent; another started service keeps running, one instance taking each intent. */
    private void runService(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
                // onHandleIntent is protected, so it is invoked through IntentService's declared
                // method. It runs synchronously on this thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else if (Service.class.isAssignableFrom(type)) {
                // The controller for the class is created once; later intents start commands on
                // the same instance.
                services.computeIfAbsent(type, t -> Robolectric.buildService(t.asSubclass(Service.class)).create())
                        .withIntent(intent).startCommand(0, services.size());
                System.out.println("service " + type.getName() + " took " + intent.getAction() + " " + intent.getExtras());
            }
        } catch (ClassNotFoundException e) {
            System.out.println("not in the build: " + intent);
        } catch (ReflectiveOperationException e) {
            // Any other reflection failure, including an exception thrown inside onHandleIntent
            // and wrapped as InvocationTargetException, stops the run unchecked.
            throw new IllegalStateException(e);
        }
    }

    private void step(String step) {
        Activity activity = top();
        // arg is everything after the first colon, so "type:title=a:b" gives "title=a:b"; back and
        // wait have none.
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("click:")) {
            click(arg);
        } else if (step.startsWith("longclick:")) {
            // A long press on the view named, else on the nearest one above it that takes one.
            View view = find(root(), arg);
            boolean pressed = false;
            // Climbs the parents until one returns true from performLongClick or the root is
            // passed.
            for (; view != null && !pressed; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                pressed = view.performLongClick();
            }
            if (!pressed && !longClickOther(arg)) {
                System.out.println("longclick: nothing shows " + arg);
            }
        } else if (step.startsWith("drag:")) {
            // Splits at the first '='; an argument without '=' throws from substring.
            drag(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        } else if (step.startsWith("type:")) {
            String key = arg.substring(0, arg.indexOf('='));
            String text = arg.substring(arg.indexOf('=') + 1);
            View view = find(root(), key);
            // A Spinner is checked apart from TextView, and the loop selects the last item whose
            // text matches.
            if (view instanceof Spinner) {
                // A spinner picks the item with that text, as from its drop-down.
                Spinner spinner = (Spinner) view;
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                        spinner.setSelection(i);
                    }
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setText(text);
            } else if (!typeOther(key, text)) {
                System.out.println("type: no text field " + key + " shows");
            }
        } else if (step.startsWith("tap:")) {
            // tap:ID=X,Y touches the view at the window's pixel (X, Y), as seen in the picture.
            View view = find(root(), arg.substring(0, arg.indexOf('=')));
            if (view == null) {
                System.out.println("tap: nothing shows " + arg.substring(0, arg.indexOf('=')));
                return;
            }
            String[] xy = arg.substring(arg.indexOf('=') + 1).split(",");
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // The window pixel becomes view-local: a tap at (300, 500) on a view placed at (100,
            // 400) in the window touches (200, 100).
            float x = Float.parseFloat(xy[0]) - at[0];
            float y = Float.parseFloat(xy[1]) - at[1];
            long now = SystemClock.uptimeMillis();
            // Down and up carry the same time, so this is a tap rather than a press.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        } else if (step.startsWith("menu:")) {
            Menu menu = shadowOf(activity).getOptionsMenu();
            MenuItem found = null;
            // A null menu finds nothing. When several items match, the last one wins.
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (arg.equals(idName(item.getItemId())) || arg.equals(String.valueOf(item.getTitle()))) {
                    found = item;
                }
            }
            if (found != null) {
                activity.onOptionsItemSelected(found);
            } else {
                System.out.println("menu: no item " + arg);
            }
        } else if (step.equals("back")) {
            // An open dialog takes back before the screen does.
            Dialog dialog = openDialog();
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                activity.onBackPressed();
            }
        } else if (step.equals("wait")) {
            // Time passes: for the app's background tasks and timers, and its delayed messages.
            try {
                // The real sleep lets background threads work; then the looper clock moves 3 s so
                // delayed messages run.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * A finger pressed on what shows [from], held for a long press and moved onto what shows [to],
     * a little past its centre, before it lets go (a list row dragged into the other's place).
     */
    private void drag(String from, String to) {
        View root = root();
        View fromView = find(root, from);
        View toView = find(root, to);
        if (fromView == null || toView == null) {
            System.out.println("drag: nothing shows " + (fromView == null ? from : to));
            return;
        }
        int[] start = center(fromView);
        int[] end = center(toView);
        // The target is pushed a quarter of its size further along the motion. From (100, 200) to
        // a centre of (100, 600) on a row 100 px high, the end y is 625. An axis with no motion
        // gets signum 0, so no push.
        end[0] += Integer.signum(end[0] - start[0]) * toView.getWidth() / 4;
        end[1] += Integer.signum(end[1] - start[1]) * toView.getHeight() / 4;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, start[0], start[1], 0));
        // Advancing the looper clock past the long-press timeout turns the press into a long
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int i = 1; i <= 10; i++) {
            // The finger moves in steps, a few frames after each (the list laid out again); not until
            // idle, as a row held at a list's edge scrolls it on every frame.
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    start[0] + (end[0] - start[0]) * i / 10f, start[1] + (end[1] - start[1]) * i / 10f, 0));
            // After each move, queued tasks run one at a time, at most 20, stopping when the next
            // scheduled time is zero, which means none is queued.
            for (int task = 0; task < 20 && !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); task++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The finger lifts at the end point, with the same down time as the press.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, end[0], end[1], 0));
    }

    /** The view's centre in its window. */
    private static int[] center(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /**
     * Clicks the visible view with that id name or text: a text with links taps its first link, a
     * text inside a clickable view (a tab, a list row) clicks that view. A view that takes clicks
     * takes the click itself (a switch with no listener still only switches).
     */
    private void click(String key) {
        View view = find(root(), key);
        if (view == null) {
            if (!clickOther(key)) {
                System.out.println("click: nothing shows " + key);
            }
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
        ClickableSpan[] links = text instanceof Spanned
                ? ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) : new ClickableSpan[0];
        // Only the first link of a text is tapped.
        boolean clicked = links.length > 0;
        if (clicked) {
            links[0].onClick(view);
        } else {
            clicked = view.performClick();
        }
        // Climbs to parents that take clicks, stopping below an AdapterView, where rows need an
        // item click instead.
        while (!clicked && !view.isClickable() && view.getParent() instanceof ViewGroup && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
            clicked = view.performClick();
        }
        // An unclicked row of an AdapterView gets an item click with its own position and id.
        if (!clicked && !view.isClickable() && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
    }

    private Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The open dialog's window when a dialog shows over the screen, else the screen's. */
    private View root() {
        Dialog dialog = openDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /**
     * Whether the view shows: a page of a pager beside the one on show does not, nor does a view
     * under another one drawn over it with a background (a list under the results list).
     */
    private boolean shows(View view) {
        // isShown covers the view and all its ancestors being visible and attached.
        if (!view.isShown()) {
            return false;
        }
        Rect at = new Rect();
        view.getGlobalVisibleRect(at);
        for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            ViewGroup parent = (ViewGroup) child.getParent();
            // A child lying wholly outside its parent's scrolled span is hidden. A page with left
            // 1080 in a parent scrolled to 0 with width 1080 does not show. Zero widths, meaning
            // not laid out, skip this test.
            if (parent.getWidth() > 0 && child.getWidth() > 0 && (child.getRight() <= parent.getScrollX()
                    || child.getLeft() >= parent.getScrollX() + parent.getWidth())) {
                return false;
            }
            // Only siblings after the child at each level are drawn over it. They hide it when
            // they show, have a background and cover the child's centre.
            for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
                View over = parent.getChildAt(i);
                Rect overAt = new Rect();
                if (over.isShown() && over.getBackground() != null && over.getGlobalVisibleRect(overAt)
                        && overAt.contains(at.centerX(), at.centerY())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The view that shows whose id name or text (not what an edit field holds) is the given one. */
    private View find(View view, String key) {
        if (!shows(view)) {
            return null;
        }
        // Edit fields match by id only, so text typed into them never matches a key.
        if (key.equals(idName(view.getId())) || (view instanceof TextView && !(view instanceof EditText)
                && key.equals(((TextView) view).getText().toString()))) {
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
            // NO_ID gives an empty name, and so does an id the top screen's resources cannot name,
            // through the RuntimeException catch.
            return id == View.NO_ID ? "" : top().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void print(String after) throws Exception {
        Activity activity = top();
        StringBuilder out = new StringBuilder("== after " + after + ": " + activity.getClass().getName());
        if (activity.isFinishing()) {
            out.append(" (closed)");
        }
        out.append("\ntitle: ").append(activity.getTitle());
        texts(activity.getWindow().getDecorView(), out);
        printOther(out);
        Dialog dialog = openDialog();
        if (dialog != null) {
            out.append("\ndialog:");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (maps.containsKey(activity)) {
            out.append('\n').append(maps.get(activity).describe());
        }
        // What the app said through text-to-speech since the last screen.
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A new TextToSpeech instance restarts the count of texts already printed.
        if (speech != spokenBy) {
            spokenBy = speech;
            spokenShown = 0;
        }
        List<String> spoken = speech == null ? Collections.emptyList() : shadowOf(speech).getSpokenTextList();
        // min() keeps the sublist valid when the list is shorter than the count printed before.
        for (String text : spoken.subList(Math.min(spokenShown, spoken.size()), spoken.size())) {
            out.append("\nspoken: ").append(text);
        }
        spokenShown = spoken.size();
        System.out.println(out);

        View root = activity.getWindow().getDecorView().getRootView();
        // A window not laid out, with zero width or height, gets no picture.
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
        // Handled before shows() and without descending into its children, so the loaded URL is
        // printed whatever size the WebView has.
        if (view instanceof WebView && view.isShown()) {
            // The page shows on its screen whatever size the host lays the WebView out at (0×0 here).
            out.append("\n  [").append(idName(view.getId())).append("] page ").append(shadowOf((WebView) view).getLastLoadedUrl());
            return;
        }
        if (!shows(view)) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = view instanceof EditText ? ((EditText) view).getHint() : null;
            // An empty text without a hint is left out; an edit field with a hint prints even when
            // empty.
            if (text.length() > 0 || hint != null) {
                // Newlines become spaces, so every view stays on one output line.
                out.append("\n  [").append(idName(view.getId())).append("] ").append(text.toString().replace('\n', ' '));
                if (hint != null) {
                    out.append(" hint=").append(hint);
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** The start's intent: its text extras (-Drun.extras) read as int and long extras too. */
    private static final class TextExtras extends Intent {
        TextExtras() {
            super(Intent.ACTION_MAIN);
        }

        @Override
        public int getIntExtra(String name, int defaultValue) {
            String text = getStringExtra(name);
            // At most 9 digits, so parseInt cannot overflow: "42" gives 42, while "12345678901"
            // falls back to Intent's own lookup and its default.
            return text != null && text.matches("-?\\d{1,9}") ? Integer.parseInt(text) : super.getIntExtra(name, defaultValue);
        }

        @Override
        public long getLongExtra(String name, long defaultValue) {
            String text = getStringExtra(name);
            // At most 18 digits, so parseLong cannot overflow; longer text falls back to Intent's
            // own lookup.
            return text != null && text.matches("-?\\d{1,18}") ? Long.parseLong(text) : super.getLongExtra(name, defaultValue);
        }

        @Override
        public double getDoubleExtra(String name, double defaultValue) {
            String text = getStringExtra(name);
            // Plain decimals only, such as "-3.5"; an exponent or a leading dot falls back to
            // Intent's own lookup.
            return text != null && text.matches("-?\\d+(\\.\\d+)?") ? Double.parseDouble(text) : super.getDoubleExtra(name, defaultValue);
        }
    }
}
