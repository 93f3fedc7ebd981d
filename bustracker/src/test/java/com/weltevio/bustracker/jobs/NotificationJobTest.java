/*
 * Follows a notification from push to screen. A data Bundle is wrapped as a RemoteMessage and
 * handed to NotificationService.onMessageReceived, and the result is read back in three places:
 * the shadow NotificationManager, the dashboard's messages list, and the link intent that list
 * fires. The other tests check that a push with no link is dropped, that NewsNotifier lists the
 * newest item first, and that posting obeys the pref_notification_info and pref_notification_test
 * settings. All tests share the Robolectric application as context and read posted notifications
 * through the posted helper.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.NotificationActivity;
import com.weltevio.bustracker.activities.base.DashboardActivity;
import com.weltevio.bustracker.data.NewsNotifier;
import com.weltevio.bustracker.services.NotificationService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Notifications: a pushed message delivered as FCM would, listed on the dashboard's messages
 * screen and opened; NewsNotifier's list and posting rules.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {
    /**
     * The Robolectric application, so that within one test NewsNotifier, the default preferences
     * and the NotificationManager all see the same state.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fills the date, message and link keys; a null link leaves the key out entirely, which is
     * what the link-less test relies on.
     */
    private static RemoteMessage push(String date, String message, String link) {
        Bundle data = new Bundle();
        data.putString("date", date);
        data.putString("message", message);
        if (link != null) {
            data.putString("link", link);
        }
        return new RemoteMessage(data);
    }

    /**
     * Reads every notification posted so far through the shadow of the system NotificationManager,
     * so posts from the service and from NewsNotifier are both counted.
     */
    private List<Notification> posted() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void pushedMessageIsPostedListedAndOpened() {
        // A fixed send time in milliseconds; it goes into the push as a decimal string and is
        // later formatted to match the list row.
        long sent = 1767225600000L;
        // The service that push messages are handed to, as FCM finds it.
        List<ResolveInfo> handlers = context.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        // Checks that the manifest registers NotificationService for the Firebase messaging
        // action, so a delivered push reaches the code exercised here.
        assertEquals(NotificationService.class.getName(), handlers.get(0).serviceInfo.name);
        // The service is built through Robolectric so its context is attached, then given the
        // message directly.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onMessageReceived(push(Long.toString(sent), "Route 307 detour", "https://news.transit.example/307"));

        List<Notification> posted = posted();
        assertEquals(1, posted.size());
        // The notification's content intent must target NotificationActivity.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());

        // The messages screen is opened from the dashboard's button_7, by capturing the intent
        // that button starts.
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        dashboard.findViewById(R.id.button_7).performClick();
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list_view);
        // Row 0 is the pushed message; passing no recycled view makes getView inflate a fresh row.
        View row = list.getAdapter().getView(0, null, list);
        // The date column shows the send time as yyyy/MM/dd HH:mm in the default locale and time
        // zone.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(sent)),
                ((TextView) row.findViewById(R.id.text_date)).getText().toString());
        assertEquals("Route 307 detour", ((TextView) row.findViewById(R.id.text_content)).getText().toString());

        // Tapping the link text starts an ACTION_VIEW intent whose data is the pushed link.
        row.findViewById(R.id.text_link).performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://news.transit.example/307", link.getDataString());
    }

    @Test
    public void messageWithoutLinkIsIgnored() {
        // Compares the stored count before and after, instead of expecting an empty list.
        int before = new NewsNotifier(context).loadNotifications().size();
        Robolectric.buildService(NotificationService.class).create().get()
                .onMessageReceived(push("1767225600000", "no link", null));
        assertEquals(before, new NewsNotifier(context).loadNotifications().size());
        // The message is neither stored nor posted.
        assertTrue(posted().isEmpty());
    }

    @Test
    public void listIsNewestFirstAndUnknownDatesTakeTheCurrentTime() {
        NewsNotifier notifier = new NewsNotifier(context);
        long start = System.currentTimeMillis();
        // The first call passes a fixed time and an empty link; the second passes -1 as the time.
        notifier.show("Bus", 1767225600000L, "", "older", true);
        notifier.show("Bus", -1, "ftp://x", "newer, undated", true);

        List<NewsNotifier.NewsItem> items = notifier.loadNotifications();
        // The later call comes back first and keeps its ftp link as given.
        assertEquals("newer, undated", items.get(0).content);
        assertEquals("ftp://x", items.get(0).link);
        assertEquals("older", items.get(1).content);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        String now = items.get(0).date;
        // Either the minute at the start or the current minute is accepted, since the clock may
        // cross a minute boundary between the call and the check.
        assertTrue(now.equals(format.format(new Date(start))) || now.equals(format.format(new Date())));
    }

    @Test
    public void postingFollowsTheInfoAndTestSettings() {
        NewsNotifier notifier = new NewsNotifier(context);
        // With info turned off, the news post (last argument true) must not appear, and the status
        // post (false) must not appear either while the test setting is off.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_notification_info", false).commit();
        notifier.show("Bus", "", "news while info is off", true);
        notifier.show("Bus", "", "status while test is off", false);
        assertTrue(posted().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_notification_test", true).commit();
        // Once test is on, the status post appears, and the two earlier calls stay unposted, so
        // exactly one notification is listed.
        notifier.show("Bus", "", "status while test is on", false);
        assertEquals(1, posted().size());
        // The text is read from the notification's extras under EXTRA_TEXT.
        assertEquals("status while test is on",
                posted().get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
