/*
 * Exercises alarms at two levels. Through the UI, a route's stop actions and the minutes or
 * distance dialogs queue an AlarmService start, and the test runs that service and checks its
 * notification, speech, options screen and alarm screen. Directly, Alarm objects are created,
 * attached to a recording listener and started. Stops are chosen from BusData so that their
 * computed arrival is 4 to 9 minutes away, which keeps the minute counts in the asserted texts
 * within known bounds. Location is fed through ShadowLocationManager after the permission is
 * granted and GPS is enabled. Waits alternate looper runs with sleeps so results from background
 * work can arrive.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.AlarmActivity;
import com.weltevio.bustracker.activities.AlarmOptionsActivity;
import com.weltevio.bustracker.activities.RouteActivity;
import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.dialogs.AlarmDistanceDialog;
import com.weltevio.bustracker.models.Alarm;
import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.services.AlarmService;
import com.weltevio.bustracker.widgets.StopListView;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import transit.server.BusData;

/**
 * Alarms: arrival alarms set from a route's stop actions, their notification, speech and alarm
 * screen when the estimate from the server stand-in or the distance is reached, their removal;
 * Alarm's trigger rules by minutes and by distance.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobTest {
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * The Robolectric application; its shadow supplies the started-service and started-activity
     * queues, the permission grants, system services and preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** What an alarm tells its listener, as AlarmService hears it. */
    private static class Heard implements Alarm.AlarmListener {
        /**
         * Callbacks are recorded in arrival order; copy-on-write lists let the test read them
         * while alarm callbacks may add from another thread.
         */
        final List<String> spoken = new CopyOnWriteArrayList<>();
        final List<String> messages = new CopyOnWriteArrayList<>();
        final List<String> notes = new CopyOnWriteArrayList<>();

        @Override public void onSpeech(Alarm alarm, String message) { spoken.add(message); }
        /**
         * Only the message is kept, because titles are never asserted.
         */
        @Override public void onMessage(Alarm alarm, String title, String message) { messages.add(message); }
        /**
         * The cancelable flag is dropped, and only the text is checked.
         */
        @Override public void onNotify(Alarm alarm, String title, String message, boolean cancelable) { notes.add(message); }
    }

    private static <T> T await(Callable<T> probe) throws Exception {
        // Up to 200 probes 50 ms apart, about 10 s in all, each preceded by running the main
        // looper's queued tasks. Null and Boolean.FALSE count as "not yet", and any other value is
        // returned. On timeout this returns null rather than failing, unlike Await.until, so a
        // timeout shows up as a null in the caller.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private Intent lastStartedService() {
        Intent last = null;
        // Drains the shadow's queue and keeps the newest intent, or null if no service was
        // started; because the queue is emptied, a later call sees only services started after
        // this one.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    /** A city route's stop of its first path whose bus comes in 4 to 9 minutes, from the database. */
    private Stop stopDueIn4To9Minutes() {
        // Current Unix time in seconds, the unit secondsToArrival takes.
        long now = System.currentTimeMillis() / 1000;
        for (BusData.Route route : BusData.load().routes) {
            BusData.Path path = route.paths.get(0);
            // The provider check sits in the loop condition, so a thb route ends its loop before
            // its first stop and is skipped.
            for (int i = 0; !route.provider.equals("thb") && i < path.stops.size(); i++) {
                int seconds = BusData.secondsToArrival(route, path.stops.get(i).sequence, now);
                // For example, 300 s (5 minutes) is accepted, while 200 s or 600 s is passed over;
                // the first qualifying stop in route and path order wins, and null comes back when
                // none does.
                if (seconds >= 240 && seconds <= 540) {
                    // The stop is read back from the app's database by route key and path id,
                    // taking index i of that list as the same stop as path.stops.get(i); the
                    // database is closed before returning.
                    SQLiteDatabase db = BusDatabase.getInstance().openDatabase(app);
                    Stop stop = BusDatabase.getInstance().getStops(db, route.key, path.id).get(i);
                    db.close();
                    return stop;
                }
            }
        }
        return null;
    }

    /** The stop list of the route's page on show (the first path's), once it has loaded. */
    private static StopListView shownStops(View view) {
        // Depth-first search in child order. A list that is hidden or still empty is passed over,
        // so await keeps polling until the loaded, visible page appears.
        if (view instanceof StopListView && view.isShown() && ((StopListView) view).getCount() > 0) {
            return (StopListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            StopListView found = shownStops(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Converts with 111195 m per degree of latitude, so 700 m north adds about 0.0063 degrees.
     */
    private static Location near(Stop stop, double metersNorth) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(stop.latitude);  // the models keep the longitude in .latitude
        location.setLatitude(stop.longitude + metersNorth / 111195.0);
        // Android treats a fix without a time or an elapsed-realtime stamp as incomplete, so both
        // are set to now.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Called at the start of each location test, before any alarm is created, so the permission
     * and the GPS provider are in place when the alarm starts listening.
     */
    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void getOnAlarmFromRouteStopNotifiesSpeaksAndIsRemoved() throws Exception {
        Stop stop = stopDueIn4To9Minutes();
        // The stop's busId is passed as routeKey, so the route screen lists the chosen stop.
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class,
                new Intent(app, RouteActivity.class).putExtra("routeKey", stop.busId)).setup().get();
        // The stop tapped on the route's stop list, once the route has loaded.
        StopListView stops = await(() -> shownStops(route.getWindow().getDecorView()));
        for (int i = 0; i < stops.getCount(); i++) {
            Stop row = ((ArrivalInfo) stops.getItemAtPosition(i)).getStop();
            // Rows are matched on sub and dir, not by object, because the list's Stop objects are
            // built apart from the database one; every matching row is clicked.
            if (row.sub == stop.sub && row.dir == stop.dir) {
                stops.performItemClick(null, i, i);
            }
        }
        // Idle commits the action dialog's fragment so it can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        ListView actions = (ListView) ((DialogFragment) route.getSupportFragmentManager()
                .findFragmentByTag("fragment_dialog_action")).getDialog().findViewById(R.id.list_view);
        actions.performItemClick(null, 2, 2);  // add favourite, speaking clock, get-on alarm
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog minutes = (AlertDialog) ((DialogFragment) route.getSupportFragmentManager()
                .findFragmentByTag("fragment_dialog_getonalarm")).getDialog();
        minutes.getListView().performItemClick(null, 0, 0);  // 2 minutes before

        // The dialog choice only queued a service start; the test builds AlarmService from that
        // intent and creates it.
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, lastStartedService()).create();
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The text-to-speech init is completed by hand with SUCCESS, between create and
        // startCommand, so speech is ready before the alarm starts.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        service.startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = await(() -> {
            List<Notification> all = shadowOf(manager).getAllNotifications();
            // The wait ends only when exactly one notification is posted and its text begins with
            // the bus prefix.
            boolean due = all.size() == 1 && all.get(0).extras.getString(Notification.EXTRA_TEXT).startsWith("公車 ");
            return due ? all.get(0) : null;
        });
        String text = posted.extras.getString(Notification.EXTRA_TEXT);
        // Group 1 is the minute count. The stop was due in 240 to 540 s, so 3 rather than 4 is
        // accepted as the lower bound to allow for rounding and for time passing before the
        // estimate.
        Matcher due = Pattern.compile("公車 (\\d+)分 後到站 \\(2 分鐘前提醒\\)").matcher(text);
        assertTrue(text, due.matches());
        int minutesLeft = Integer.parseInt(due.group(1));
        assertTrue(text, minutesLeft >= 3 && minutesLeft <= 9);
        // The spoken sentence must carry the same minute count as the notification.
        assertEquals("公車將在 " + minutesLeft + "分 後到站。", speech.getLastSpokenText());

        // The notification opens the alarm's options; cancelling removes the alarm.
        AlarmOptionsActivity options = Robolectric.buildActivity(AlarmOptionsActivity.class,
                shadowOf(posted.contentIntent).getSavedIntent()).setup().get();
        // The options screen is built from the intent wrapped by the notification's PendingIntent,
        // and it titles itself with the stop's name.
        assertEquals(stop.stopName, ((TextView) options.findViewById(R.id.text_title)).getText().toString());
        options.findViewById(R.id.text_cancel).performClick();
        // Cancelling queues another service start; that intent is delivered to the same controller
        // with start id 2.
        service.withIntent(lastStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // An empty string rather than null shows the instances key was written again with no
        // alarms left.
        assertEquals("", app.getSharedPreferences("alarms", Context.MODE_PRIVATE).getString("instances", null));
    }

    @Test
    public void getOffAlarmOpensTheAlarmScreenNearTheStop() throws Exception {
        // Location is set up first so the alarm can receive the simulated fix later.
        grantLocation();
        Stop stop = stopDueIn4To9Minutes();
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class,
                new Intent(app, RouteActivity.class).putExtra("routeKey", stop.busId)).setup().get();
        // Offered among the stop actions where Play services run; opened as that action does.
        AlarmDistanceDialog.newInstance(stop).show(route.getSupportFragmentManager(), "fragment_dialog_getoffalarm");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog meters = (AlertDialog) ((DialogFragment) route.getSupportFragmentManager()
                .findFragmentByTag("fragment_dialog_getoffalarm")).getDialog();
        meters.getListView().performItemClick(null, 1, 1);  // 1 km
        // Runs the service from the intent that the 1 km choice queued.
        Robolectric.buildService(AlarmService.class, lastStartedService()).create().startCommand(0, 1);

        // 700 m north lies inside the 1 km radius just chosen.
        Location here = near(stop, 700);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The service starts AlarmActivity itself; the wait returns the first activity intent
        // started.
        Intent alarm = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, alarm).setup().get();
        // The expected text embeds the integer part of distanceTo between the fix and a point at
        // the stop, close to 700.
        assertEquals("接近站牌中(" + (int) here.distanceTo(near(stop, 0)) + " m)",
                ((TextView) screen.findViewById(R.id.text_estimate)).getText().toString());
        assertEquals(stop.stopName, ((TextView) screen.findViewById(R.id.text_stop)).getText().toString());
    }

    @Test
    public void timeAlarmGivesTheArrivalMessageWithinItsLeadAndStatusForAnUnknownRoute() throws Exception {
        Stop stop = stopDueIn4To9Minutes();
        Heard heard = new Heard();
        // The stop is due in 4 to 9 minutes and the lead passed is 600; the test expects an
        // arrival message in that case and no speech.
        Alarm alarm = Alarm.createTimeAlarm(app, stop, 600);
        // Each alarm in this test gets its own id and its own Heard, so their records never mix.
        alarm.attach(1, heard);
        alarm.start();
        String message = await(() -> heard.messages.isEmpty() ? null : heard.messages.get(0));
        alarm.stop();
        Matcher due = Pattern.compile("將於 (\\d+) 分後到站").matcher(message);
        assertTrue(message, due.matches());
        // Same 3-to-9 bound as the notification test, for the same rounding and timing reasons.
        assertTrue(message, Integer.parseInt(due.group(1)) >= 3 && Integer.parseInt(due.group(1)) <= 9);
        assertTrue(heard.spoken.isEmpty());

        Heard none = new Heard();
        // Route key 99999 is used as a route the data does not know, so only a status note is
        // expected.
        Alarm lost = Alarm.createTimeAlarm(app, Stop.create("", 99999, "X", 0, "", 1, "Nowhere", 0, 121.5, 25.0), 120);
        lost.attach(2, none);
        lost.start();
        String note = await(() -> none.notes.isEmpty() ? null : none.notes.get(0));
        // The extra second lets any late callbacks arrive before the checks that no message or
        // speech was given.
        Thread.sleep(1000);
        lost.stop();
        assertTrue(note, note.startsWith("公車狀態："));
        assertTrue(none.messages.isEmpty());
        assertTrue(none.spoken.isEmpty());
    }

    @Test
    public void locationAlarmOutsideItsRadiusWarnsWithTheDistanceLeft() throws Exception {
        grantLocation();
        Stop stop = stopDueIn4To9Minutes();
        Heard heard = new Heard();
        // The target is the stop's own coordinates, with a radius of 500; the fix 2000 m north
        // lies outside it.
        Alarm alarm = Alarm.createLocationAlarm(app, stop, stop.latitude, stop.longitude, 500);
        alarm.attach(3, heard);
        alarm.start();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(near(stop, 2000));
        await(() -> !heard.notes.isEmpty());
        alarm.stop();
        // 2000 m is shown as 2.0 km with one decimal, and the radius as 500 m.
        assertEquals("距離下車站 2.0 km (500 m 內提醒)", heard.notes.get(0));
        assertTrue(heard.messages.isEmpty());
    }
}
