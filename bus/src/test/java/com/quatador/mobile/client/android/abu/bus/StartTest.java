package com.quatador.mobile.client.android.abu.bus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity;
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker;

import database.BusDatabaseHelper;
import startup.StartupInitializer;
import transit.server.BusAppServer;
import transit.server.TransitServer;

import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.test.SemanticsMatcher;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.text.AnnotatedString;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The bus app's start command, on Robolectric as the Android host:
 * <pre>mvn -q test -pl bus -am -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false [-Drun.data=LINK]
 *     [-Drun.activity=CLASS] [-Drun.extras=k=v,k2=v2] [-Drun.steps="click:ID_OR_TEXT;type:ID=TEXT;menu:ID_OR_TITLE;back"]</pre>
 * starts BusApplication and SplashActivity (with the deep link as intent data), or the given
 * activity, follows the activities each one starts, and after the start and each step prints the
 * top activity and its visible texts with their id names (Compose texts too) and writes
 * target/start-N.png. With no properties it is the start's test: the route search opens. The bus
 * app's server stand-in runs throughout (the setting bus.update.base points at it), and the bus data
 * update that the start queues is run to its end first, so that the screens have the routes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private static final String PKG = "com.quatador.mobile.client.android.abu.bus";

    /** Finds, clicks and prints the texts of Compose screens, which hold no TextViews. */
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule(kotlin.coroutines.EmptyCoroutineContext.INSTANCE);

    private Activity top;
    private int shot;

    @Test
    public void start() throws Exception {
        TransitServer server = BusAppServer.create();
        System.setProperty("bus.update.base", server.start() + "/update.bus.example");
        try {
            awaitDataUpdate();
            run();
        } finally {
            System.clearProperty("bus.update.base");
            server.stop();
        }
    }

    /** WorkManager runs the update that the start queued, as the device would; prints how it ended. */
    private void awaitDataUpdate() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // The app's own start queued the update before the stand-in's setting was there (and an
        // earlier test of this JVM may have left its WorkManager): the start's queueing again, on
        // a fresh one, now that the setting points at the stand-in.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        StartupInitializer.initialize(app);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(StartupInitializer.DATABASE_UPDATE_WORK).get()) {
                if (info.getState().isFinished()) {
                    try (SQLiteDatabase db = BusDatabaseHelper.openDatabase(app)) {
                        System.out.println("bus data update: " + info.getState() + " "
                                + DatabaseUpdateWorker.Companion.statusFromWorkInfo(info) + ", "
                                + BusDatabaseHelper.findRoutes(db, "name", "%").size() + " routes");
                    }
                    return;
                }
            }
            Thread.sleep(50);
        }
        System.out.println("bus data update: not finished");
    }

    private void run() throws Exception {
        String data = System.getProperty("run.data", "");
        String activity = System.getProperty("run.activity", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (activity.isEmpty()) {
            intent.setClass(ApplicationProvider.getApplicationContext(), SplashActivity.class);
        } else {
            intent.setClassName(PKG, activity.startsWith(".") ? PKG + activity : activity);
        }
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        for (String pair : System.getProperty("run.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Intent last = open(intent);
        print(last);
        for (String step : System.getProperty("run.steps", "").split(";")) {
            if (!step.isEmpty()) {
                last = step(step.trim(), last);
                print(last);
            }
        }
        if (data.isEmpty() && activity.isEmpty() && System.getProperty("run.steps", "").isEmpty()) {
            // The route search opened; with no account, its favourites migration asks to sign in.
            assertEquals("com.quatador.mobile.platform.phoenix.core.AuthWebViewActivity", top.getClass().getName());
        }
    }

    /** Starts the intent's activity and each activity that it starts in turn; gives the last intent. */
    private Intent open(Intent intent) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        for (int hop = 0; hop < 10 && intent != null; hop++) {
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("started: " + intent + " (screen not in the build)");
                return intent;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            top = controller.get();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) return intent;
            intent = next;
        }
        return intent;
    }

    private Intent step(String step, Intent current) throws Exception {
        System.out.println("step: " + step);
        int colon = step.indexOf(':');
        String kind = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (kind) {
            case "back":
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "click": {
                View v = findOrNull(arg);
                if (v != null) {
                    v.performClick();
                } else {
                    androidx.compose.ui.test.SemanticsNodeInteraction node =
                            compose.onNode(androidx.compose.ui.test.FiltersKt.hasText(arg, false, false), true);
                    androidx.compose.ui.test.ActionsKt.performClick(node);
                }
                break;
            }
            case "type": {
                int eq = arg.indexOf('=');
                ((EditText) find(arg.substring(0, eq))).setText(arg.substring(eq + 1));
                break;
            }
            case "menu": {
                int id = top.getResources().getIdentifier(arg, "id", PKG);
                if (id == 0) id = shadowOf(top).getOptionsMenu() == null ? 0 : menuIdByTitle(arg);
                top.onOptionsItemSelected(shadowOf(top).getOptionsMenu().findItem(id));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        return next == null ? current : open(next);
    }

    private int menuIdByTitle(String title) {
        android.view.Menu menu = shadowOf(top).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i).getItemId();
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    /** A view by id name, else the first visible one showing the text. */
    private View find(String idOrText) {
        View v = findOrNull(idOrText);
        if (v == null) throw new IllegalArgumentException("no view " + idOrText);
        return v;
    }

    private View findOrNull(String idOrText) {
        View root = top.getWindow().getDecorView();
        int id = top.getResources().getIdentifier(idOrText, "id", PKG);
        View v = id == 0 ? null : root.findViewById(id);
        return v != null ? v : byText(root, idOrText);
    }

    private View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print(Intent last) {
        if (top == null || !last.getComponent().getClassName().equals(top.getClass().getName())) {
            System.out.println("top activity: none in the build; last intent " + last);
            return;
        }
        System.out.println("top activity: " + top.getClass().getName());
        View root = top.getWindow().getDecorView();
        printTexts(root);
        printComposeTexts();
        try {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-" + shot++ + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("screen: not drawn here (" + e + ")");
        }
    }

    private void printComposeTexts() {
        java.util.List<SemanticsNode> nodes = compose.onAllNodes(SemanticsMatcher.Companion.keyIsDefined(SemanticsProperties.INSTANCE.getText()), true)
                .fetchSemanticsNodes(false, "");
        for (SemanticsNode node : nodes) {
            java.util.List<AnnotatedString> texts = node.getConfig().get(SemanticsProperties.INSTANCE.getText());
            for (AnnotatedString text : texts) System.out.println("  [compose] " + text.getText());
        }
    }

    private void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            String hint = v instanceof EditText && ((EditText) v).getHint() != null ? " hint=" + ((EditText) v).getHint() : "";
            if (text.length() > 0 || !hint.isEmpty()) {
                String name = v.getId() == View.NO_ID ? "-" : top.getResources().getResourceEntryName(v.getId());
                System.out.println("  [" + name + "] " + text + hint);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
