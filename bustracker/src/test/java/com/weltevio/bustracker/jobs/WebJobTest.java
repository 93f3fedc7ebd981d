/*
 * Drives the dashboard and the web screen under Robolectric while the ServerRule's local server
 * runs. The first test checks that the read-me button queues a view intent for the site. It then
 * opens WebActivity with a route's info URL and checks the title, the page the WebView loaded, and
 * that a followed link becomes an intent for another app. The second test grants storage, picks
 * the export action from the dashboard's action dialog and checks the share intent it queues. No
 * other app or screen is ever launched: each test reads the intents Robolectric recorded.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.WebActivity;
import com.weltevio.bustracker.activities.base.DashboardActivity;
import com.weltevio.bustracker.data.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebJobTest {
    /**
     * The expected page URL further down is prefixed with the bustracker.server system property,
     * so it is checked against wherever this rule's server answers.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void readMeOpensTheSiteAndRouteInfoShowsInTheWebView() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.button_8).performClick();
        // getNextStartedActivity pops the intent that the click recorded; Robolectric does not
        // open the screen.
        Intent readMe = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, readMe.getAction());
        assertEquals("https://www.transitapp.example/bus/index.html", readMe.getDataString());

        // A route's info page, as RouteActivity opens it: its page comes from the stand-in.
        Intent info = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("title", "307").putExtra("url", AppConfig.getRouteInfoUrl(1001));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, info).setup().get();
        assertEquals("307", web.getSupportActionBar().getTitle());
        WebView view = (WebView) web.findViewById(R.id.web_view);
        // AppConfig.getRouteInfoUrl(1001) must come out as the server's base followed by this path
        // for route 1001.
        assertEquals(System.getProperty("bustracker.server") + "/files.transit.example/bustracker/info/1001.html",
                shadowOf(view).getLastLoadedUrl());

        // A link followed in the page opens in another app; the page stays.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.transitapp.example/news"));
        assertEquals(Uri.parse("https://www.transitapp.example/news"), shadowOf(web).getNextStartedActivity().getData());
    }

    @Test
    public void exportSharesTheBackupFileThroughTheFileProvider() {
        // Granted before the dashboard is built, so the export step below runs with the storage
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.button_6).performClick();
        // Idling the main looper lets the dialog fragment's transaction run, so findFragmentByTag
        // can find it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment actions = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("fragment_dialog_action");
        ListView list = (ListView) actions.getDialog().findViewById(R.id.list_view);
        // Position 2 of the action list, passed as both position and id, is the export item; no
        // row view is needed for the item click.
        list.performItemClick(null, 2, 2);

        Intent share = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/octet-stream", share.getType());
        assertEquals(Uri.parse("content://com.weltevio.bustaiwan.fileprovider/backup/bus_taiwan.xml"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without the read grant flag, the receiving app could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
