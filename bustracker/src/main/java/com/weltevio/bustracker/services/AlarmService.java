/*
 * Keeps the user's active bus alarms in a started service, keyed by request code, and acts on
 * intents whose "action" extra is 0 (stop if idle), 1 (add), 2 (remove) or 3 (refresh). The static
 * helpers build those intents. Each alarm gets this service as its listener, so its speech,
 * notification and message callbacks return here. Every add and remove rewrites the list into the
 * "alarms" preferences with a timestamp, and onCreate restores the list only if it is at most an
 * hour old. The service stops itself once no alarm remains.
 */
package com.weltevio.bustracker.services;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.gson.internal.LinkedTreeMap;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.activities.AlarmActivity;
import com.weltevio.bustracker.activities.AlarmOptionsActivity;
import com.weltevio.bustracker.activities.RouteActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.models.Alarm;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

public class AlarmService extends Service implements TextToSpeech.OnInitListener, Alarm.AlarmListener {
    /**
     * Gson's LinkedTreeMap iterates in insertion order, so saveAlarms writes alarms in the order
     * they were registered.
     */
    private LinkedTreeMap<Integer, Alarm> alarms;
    private NotificationManagerCompat notificationManager;
    private TextToSpeech speech;
    /**
     * Set only by onInit after the engine is configured; speak does nothing while it is false.
     */
    private boolean speechReady;

    /**
     * Static, so the counter persists across service instances in the same process. restoreAlarms
     * raises it past every restored request code so that new ids stay above them.
     */
    private static int nextAlarmId = 100000;

    /**
     * Returning null means the service cannot be bound and is driven only by startService intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CommonUtils.logDebug("AlarmService created.");

        // The map must exist before restoreAlarms fills it. All notifications are cleared first,
        // and the restored alarms are then re-registered and started again.
        alarms = new LinkedTreeMap<>();
        notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancelAll();

        AppSettings settings = new AppSettings(this);
        // Text-to-speech is created only when speech is enabled, and onInit reports readiness
        // later. If the constructor throws, speech stays null and alarms run without speaking.
        if (settings.isAlarmSpeech()) {
            try {
                speechReady = false;
                speech = new TextToSpeech(this, this);
            } catch (Exception ex) {
                // Failed to initialize TTS.
            }
        } else {
            speech = null;
            speechReady = false;
        }

        restoreAlarms();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (speech != null) {
            try {
                speech.stop();
                speech.shutdown();
            } catch (Exception ex) {
                // Failed to release TTS.
            }
        }

        CommonUtils.logDebug("AlarmService destroyed.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY service restarted by the system receives a null intent, which is ignored.
        // Unknown action values are ignored as well.
        if (intent != null) {
            int action = intent.getIntExtra("action", -1);
            switch (action) {
                case 0:
                    stopIfIdle();
                    break;
                case 1:
                    addAlarm(intent);
                    break;
                case 2:
                    handleRemove(intent);
                    break;
                case 3:
                    handleUpdate(intent);
                    break;
            }
        }

        return START_STICKY;
    }

    @Override
    public void onInit(int status) {
        final TextToSpeech tts = speech;
        try {
            if (tts != null) {
                speech.setPitch(1.0f);
                speech.setSpeechRate(1.0f);
                speech.setLanguage(AppConfig.isChinese() ? Locale.TAIWAN : Locale.US);
                speechReady = true;
            }
        } catch (Exception ex) {
            // Failed to initialize TTS.
        }
    }

    /**
     * Sends action 0. If the service isn't running, this first creates it, which restores the
     * saved alarms before the idle check.
     */
    public static void requestAlarmCheck(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("action", 0);
        context.startService(intent);
    }

    /**
     * Time alarm: the minutes are sent as seconds, so 5 becomes 300.
     */
    public static void addTimeAlarm(Context context, Stop stop, int minute) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("type", 0);
        intent.putExtra("action", 1);
        intent.putExtra("stop", stop);
        intent.putExtra("seconds", minute * 60);
        context.startService(intent);
    }

    /**
     * Location alarm around the given point, with the radius in metres.
     */
    public static void addLocationAlarm(Context context, Stop stop, double longitude, double latitude, int radiusMeters) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("type", 1);
        intent.putExtra("action", 1);
        intent.putExtra("stop", stop);
        intent.putExtra("lon", longitude);
        intent.putExtra("lat", latitude);
        intent.putExtra("radius", radiusMeters);
        context.startService(intent);
    }

    /**
     * Builds an action 3 intent without sending it. handleUpdate refreshes the alarm whose request
     * code equals id.
     */
    public static Intent createUpdateIntent(Context context, int type, int id) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("type", type);
        intent.putExtra("action", 3);
        intent.putExtra("alarmId", id);
        return intent;
    }

    /**
     * Builds an action 2 intent without sending it. buildWearExtender wraps it in a PendingIntent
     * for the watch's remove action.
     */
    public static Intent createRemoveIntent(Context context, int type, int id) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("type", type);
        intent.putExtra("action", 2);
        intent.putExtra("alarmId", id);
        return intent;
    }

    /**
     * Acts only when the map is empty: it cancels all notifications and calls stopSelf. A later
     * startService builds a new instance that restores from preferences.
     */
    private synchronized void stopIfIdle() {
        if (alarms.size() == 0) {
            notificationManager.cancelAll();
            alarms.clear();
            stopSelf();
        }
    }

    /**
     * Type 0 builds a time alarm and type 1 a location alarm. A missing stop or an unknown type
     * leaves alarm null, so nothing is registered, saved or announced. Missing extras fall back to
     * -1 seconds, -1 coordinates and a 500 metre radius.
     */
    private synchronized void addAlarm(Intent intent) {
        Alarm alarm = null;

        int type = intent.getIntExtra("type", -1);
        switch (type) {
            case 0: {
                Stop stop = intent.getParcelableExtra("stop");
                if (stop != null) {
                    int seconds = intent.getIntExtra("seconds", -1);
                    alarm = Alarm.createTimeAlarm(this, stop, seconds);
                }
                break;
            }
            case 1: {
                Stop stop = intent.getParcelableExtra("stop");
                if (stop != null) {
                    double longitude = intent.getDoubleExtra("lon", -1);
                    double latitude = intent.getDoubleExtra("lat", -1);
                    int radius = intent.getIntExtra("radius", 500);
                    alarm = Alarm.createLocationAlarm(this, stop, longitude, latitude, radius);
                }
                break;
            }
        }

        if (alarm != null) {
            // The new id is read from the static counter before it is advanced, so the first alarm
            // in a fresh process gets 100000.
            registerAlarm(nextAlarmId++, alarm);
            saveAlarms();
            CommonUtils.showToast(this, AppResources.Strings.alarm_toast_added);
        }
    }

    private synchronized void handleRemove(Intent intent) {
        int id = intent.getIntExtra("alarmId", -1);
        // The removed toast is shown whether or not the id matched an alarm.
        removeAlarmById(id);
        CommonUtils.showToast(this, AppResources.Strings.alarm_toast_removed);
    }

    private synchronized void handleUpdate(Intent intent) {
        int id = intent.getIntExtra("alarmId", -1);
        refreshAlarm(id);
    }

    /**
     * attach must come before start so the alarm holds its id and this listener before it runs.
     * The map key is the alarm's own request code, which every later lookup by id relies on.
     */
    private synchronized void registerAlarm(int id, Alarm alarm) {
        if (alarm != null) {
            alarm.attach(id, this);
            alarm.start();
            alarms.put(alarm.getRequestCode(), alarm);
        }
    }

    /**
     * An unknown id only skips the stop call. Notifications are posted under the alarm's request
     * code, so the one for this alarm is cancelled here. The list is then re-saved, and the
     * service stops if this was the last alarm.
     */
    private synchronized void removeAlarmById(int id) {
        Alarm alarm = alarms.get(id);
        if (alarm != null) {
            alarm.stop();
        }
        alarms.remove(id);

        notificationManager.cancel(id);
        saveAlarms();

        stopIfIdle();
    }

    /**
     * Refreshes a known alarm. For an unknown id nothing is refreshed, but the idle check still
     * runs.
     */
    private synchronized void refreshAlarm(int id) {
        Alarm alarm = alarms.get(id);
        if (alarm != null) {
            alarm.refresh();
            CommonUtils.logDebug("AlarmService.updateAlarm()");
        }

        stopIfIdle();
    }

    /**
     * Restores saved alarms only if they were written within the last hour (60 × 60 × 1000 =
     * 3,600,000 ms); otherwise, or with no timestamp, the stored list is cleared. The -1 limit on
     * split keeps the empty last token left by the trailing comma that saveAlarms writes. That
     * token goes to Alarm.parse like any other, and only non-null results are registered under
     * their saved request codes.
     */
    private synchronized void restoreAlarms() {
        final long maxValidTime = 60 * 60 * 1000;
        SharedPreferences settings = getSharedPreferences("alarms", MODE_PRIVATE);

        long time = settings.getLong("time", -1);
        String[] tokens = settings.getString("instances", "").split(",", -1);
        if (time >= 0
                && System.currentTimeMillis() - time <= maxValidTime) {
            for (String token : tokens) {
                Alarm alarm = Alarm.parse(this, token);
                if (alarm != null) {
                    registerAlarm(alarm.getRequestCode(), alarm);

                    // Moves the counter past each restored code, so restoring 100003 makes the
                    // next new alarm 100004.
                    if (nextAlarmId <= alarm.getRequestCode()) {
                        nextAlarmId = alarm.getRequestCode() + 1;
                    }
                }
            }
        } else {
            settings.edit().clear().apply();
        }
    }

    /**
     * Writes each alarm's serialize() output followed by a comma, so a serialized alarm must not
     * contain commas for restoreAlarms to split it back. The timestamp is where the one-hour
     * restore window is measured from.
     */
    private synchronized void saveAlarms() {
        if (alarms != null) {
            StringBuilder builder = new StringBuilder();

            Collection<Alarm> instances = alarms.values();
            for (Alarm alarm : instances) {
                builder.append(alarm.serialize()).append(",");
            }

            SharedPreferences settings = getSharedPreferences("alarms", MODE_PRIVATE);
            settings.edit()
                    .putString("instances", builder.toString())
                    .putLong("time", System.currentTimeMillis())
                    .apply();
        }
    }

    @Override
    public void onSpeech(Alarm alarm, String message) {
        AppSettings settings = new AppSettings(this);
        if (settings.isAlarmSpeech()) {
            speak(message);
        }
    }

    @Override
    public void onNotify(Alarm alarm, String title, String message, boolean sticky) {
        postNotification(alarm, title, message, sticky);
    }

    /**
     * Opens the alarm screen as a new task and then removes the alarm, so a delivered message ends
     * that alarm.
     */
    @Override
    public void onMessage(Alarm alarm, String title, String message) {
        Intent intent = new Intent(this, AlarmActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("stop", alarm.getStop());
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        startActivity(intent);

        removeAlarmById(alarm.getRequestCode());
    }

    public static Intent createOptionsIntent(Context context, Alarm alarm) {
        Intent intent = new Intent(context, AlarmOptionsActivity.class);
        intent.putExtra("type", alarm.getType());
        intent.putExtra("alarmId", alarm.getRequestCode());
        intent.putExtra("stop", alarm.getStop());
        return intent;
    }

    public static Intent createRouteIntent(Context context, Alarm alarm) {
        Intent intent = new Intent(context, RouteActivity.class);
        intent.putExtra("stop", alarm.getStop());
        return intent;
    }

    /**
     * Sends the same action 2 request as createRemoveIntent, using the alarm's type and request
     * code.
     */
    public static Intent createCancelIntent(Context context, Alarm alarm) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("type", alarm.getType());
        intent.putExtra("action", 2);
        intent.putExtra("alarmId", alarm.getRequestCode());
        return intent;
    }

    /**
     * Each post takes a PendingIntent request code from the current time truncated to int, and
     * FLAG_CANCEL_CURRENT replaces any matching earlier PendingIntent. The three PendingIntents
     * share that code but target different components, so they stay distinct. The notification
     * itself is posted under the alarm's request code, so each alarm has one notification that
     * every post replaces, and sticky makes it ongoing.
     */
    private synchronized void postNotification(Alarm alarm, String title, String message, boolean sticky) {
        int id = (int) System.currentTimeMillis();
        Resources res = getResources();

        Intent optionsIntent = createOptionsIntent(this, alarm);
        PendingIntent openIntent = PendingIntent.getActivity(
                this, id, optionsIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent routeIntent = createRouteIntent(this, alarm);
        PendingIntent routePending = PendingIntent.getActivity(
                this, id, routeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent deleteIntent = createCancelIntent(this, alarm);
        PendingIntent deletePending = PendingIntent.getService(
                this, id, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder
            .setContentIntent(openIntent)
            .setOngoing(sticky)
            .setSmallIcon(AppResources.Drawables.ic_directions_bus_white_24dp)
            .setTicker(res.getString(AppResources.Strings.alarm_status_ticker))
            .setContentTitle(title)
            .setContentText(message)
            .addAction(AppResources.Drawables.ic_directions_bus_white_24dp,
                getString(AppResources.Strings.alarm_options_route), routePending)
            .addAction(AppResources.Drawables.ic_remove_circle_outline_white_24dp,
                getString(AppResources.Strings.alarm_options_cancel), deletePending)
            .extend(buildWearExtender(alarm));
        notificationManager.notify(alarm.getRequestCode(), builder.build());
    }

    /**
     * The watch action uses the alarm's request code as its PendingIntent request code and sends
     * the same remove request as the cancel button.
     */
    private synchronized NotificationCompat.WearableExtender buildWearExtender(Alarm alarm) {
        Intent removeIntent = createRemoveIntent(this, alarm.getType(), alarm.getRequestCode());
        PendingIntent pending = PendingIntent.getService(
                this, alarm.getRequestCode(), removeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Action removeAction = new NotificationCompat.Action.Builder(
                AppResources.Drawables.ic_remove_circle_outline_white_24dp,
                getString(AppResources.Strings.wearable_alarm_remove), pending).build();

        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
        extender.addAction(removeAction);
        return extender;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private synchronized void speak(String text) {
        TextToSpeech tts = speech;

        if (tts != null && speechReady) {
            if (text != null && text.length() > 0) {
                // Lollipop and later take a Bundle and an utterance id from the service's hash
                // code. Older versions use the HashMap form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String utteranceId = "" + hashCode();
                    Bundle bundle = new Bundle();
                    bundle.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
                    tts.speak(text, TextToSpeech.QUEUE_ADD, bundle, utteranceId);
                } else {
                    HashMap<String, String> map = new HashMap<>();
                    map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                    map.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
                    tts.speak(text, TextToSpeech.QUEUE_ADD, map);
                }
            }
        }
    }
}
