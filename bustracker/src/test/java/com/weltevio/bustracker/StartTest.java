/*
 * Runs the app's start path through StartRunner against the server that ServerRule provides. By
 * default it checks the resulting dashboard. When run properties are given, the runner drives
 * other screens and the checks are skipped.
 */
package com.weltevio.bustracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.weltevio.bustracker.activities.base.DashboardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import start.StartRunner;

/**
 * The start: creates the app from its manifest (BusTrackerApp runs for real) and starts the
 * launcher activity, or the one named with -Drun.activity=, with the bus server stand-in running
 * on 127.0.0.1 and the app pointed at it; the shared runner (StartRunner) does the -Drun.* steps
 * and prints each screen. With no properties it is the start's test: the dashboard opens with its
 * buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartTest {
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void start() throws Exception {
        StartRunner runner = new StartRunner("com.weltevio.bustracker");
        // firstIntent receives DashboardActivity as the activity to start when no run.activity
        // property names another.
        runner.run(runner.firstIntent(DashboardActivity.class));
        // The checks apply only to a plain run, because run.activity or run.steps can leave a
        // different activity on top.
        if (System.getProperty("run.activity", "").isEmpty() && System.getProperty("run.steps", "").isEmpty()) {
            Activity dashboard = runner.top();
            assertEquals(DashboardActivity.class, dashboard.getClass());
            // Each of these seven dashboard buttons must be present and shown. findViewById
            // returning null would fail with a NullPointerException instead of the assertion.
            for (int id : new int[] {R.id.button_search, R.id.button_nearby, R.id.button_directions,
                    R.id.button_favorites, R.id.button_1, R.id.button_4, R.id.button_9}) {
                assertTrue(dashboard.findViewById(id).isShown());
            }
        }
    }
}
