package com.quatador.mobile.client.android.abu.bus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity;
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker;

import database.BusDatabaseHelper;
import start.StartRunner;
import startup.StartupInitializer;
import transit.server.BusAppServer;
import transit.server.TransitServer;

import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.FiltersKt;
import androidx.compose.ui.test.TextActionsKt;
import androidx.compose.ui.test.SemanticsMatcher;
import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.text.AnnotatedString;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The bus app's start command, on Robolectric as the Android host:
 * <pre>mvn -q test -pl bus -am -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false [-Drun.data=LINK]
 *     [-Drun.activity=CLASS] [-Drun.extras=k=v,k2=v2] [-Drun.location=LAT,LON] [-Drun.grant=PERMISSION,...]
 *     [-Drun.steps="click:ID_OR_TEXT;type:ID=TEXT;menu:ID_OR_TITLE;back;wait"] [-Drun.widget=PROVIDER]</pre>
 * starts BusApplication and SplashActivity (with the deep link as intent data), or the given
 * activity (or, with -Drun.widget=, a launcher's home screen with that app widget on it:
 * WidgetLauncher), and the shared runner (StartRunner) does the steps and prints each screen, Compose
 * texts too. With no properties it is the start's test: the route search opens. The bus app's
 * server stand-in runs throughout (the settings bus.update.base and bus.api.base point at it), and
 * the bus data update that the start queues is run to its end first, so that the screens have the
 * routes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp", shadows = WidgetLauncher.Shadow.class)
public class StartTest {

    private static final String PKG = "com.quatador.mobile.client.android.abu.bus";

    /** Finds, clicks and prints the texts of Compose screens, which hold no TextViews. */
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule(kotlin.coroutines.EmptyCoroutineContext.INSTANCE);

    @Test
    public void start() throws Exception {
        TransitServer server = BusAppServer.create();
        String base = server.start();
        System.setProperty("bus.update.base", base + "/update.bus.example");
        System.setProperty("bus.api.base", base + "/api.bus.example");
        try {
            awaitDataUpdate();
            run();
        } finally {
            System.clearProperty("bus.update.base");
            System.clearProperty("bus.api.base");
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
        StartRunner runner = new StartRunner(PKG) {
            /**
             * Compose screens hold no TextViews: the first node with the text is clicked; "@N" is
             * the Nth (from 1) control without a text, such as a top bar's icon.
             */
            @Override
            protected boolean clickOther(String text) {
                SemanticsNodeInteraction node = text.matches("@\\d+")
                        ? compose.onAllNodes(FiltersKt.hasClickAction().and(SemanticsMatcher.Companion.keyNotDefined(SemanticsProperties.INSTANCE.getText())), false)
                                .get(Integer.parseInt(text.substring(1)) - 1)
                        : compose.onAllNodes(FiltersKt.hasText(text, false, false), true).get(0);
                try {
                    // A node further down a scrolled list is scrolled into view first.
                    try {
                        ActionsKt.performScrollTo(node);
                    } catch (AssertionError | IllegalStateException notScrollable) {
                    }
                    ActionsKt.performClick(node);
                    return true;
                } catch (AssertionError | IllegalStateException e) {
                    return false;
                }
            }

            /** A Compose text field by its test tag. */
            @Override
            protected boolean typeOther(String key, String text) {
                try {
                    TextActionsKt.performTextReplacement(compose.onNode(FiltersKt.hasTestTag(key), true), text);
                    return true;
                } catch (AssertionError | IllegalStateException e) {
                    return false;
                }
            }

            @Override
            protected void printOther(StringBuilder out) {
                List<SemanticsNode> nodes = compose.onAllNodes(SemanticsMatcher.Companion.keyIsDefined(SemanticsProperties.INSTANCE.getText()), true)
                        .fetchSemanticsNodes(false, "");
                for (SemanticsNode node : nodes) {
                    for (AnnotatedString text : node.getConfig().get(SemanticsProperties.INSTANCE.getText())) {
                        out.append("\n  [compose] ").append(text.getText());
                    }
                }
            }
        };
        String widget = System.getProperty("run.widget", "");
        if (widget.isEmpty()) {
            runner.run(runner.firstIntent(SplashActivity.class));
        } else {
            // The widget on a launcher's home screen, as the first screen.
            runner.run(new Intent(ApplicationProvider.getApplicationContext(), WidgetLauncher.class)
                    .putExtra("provider", widget.startsWith(".") ? PKG + widget : widget));
        }
        if (System.getProperty("run.data", "").isEmpty() && System.getProperty("run.activity", "").isEmpty()
                && System.getProperty("run.steps", "").isEmpty()) {
            assertEquals(PKG + ".search.RouteSearchActivity", runner.top().getClass().getName());
        }
    }
}
