/*
 * Models a bus alarm for one stop, either time-based (type 0) or location-based (type 1), whose
 * behaviour lives in a private AlarmController picked by the constructor. A time alarm watches a
 * StopUpdater for the seconds left until arrival and counts down on its own between updates with a
 * 10-second timer. It also arms a system alarm clock 30 seconds ahead on each refresh. A location
 * alarm compares LocationTracker fixes with a target point and a distance threshold in meters. The
 * expected order is create, attach, then start. Alarms round-trip through serialize/parse and
 * through Parcel, and neither carries the context, controller or listener.
 */
package com.weltevio.bustracker.models;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.LocationTracker;
import com.weltevio.bustracker.services.AlarmService;
import com.weltevio.bustracker.tracker.StopUpdater;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class Alarm implements Parcelable{
    public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };
    /**
     * 0 for a time alarm and 1 for a location alarm; the controller constructors set it and parse
     * copies the stored value over it.
     */
    private int type;
    /**
     * Request code for the PendingIntents in scheduleAlarmClock and cancelAlarmClock; it comes
     * from attach or parse, and serialize keeps it.
     */
    private int requestCode;
    private Stop stop;
    /**
     * Target point and threshold for location alarms; the threshold is compared with
     * Location.distanceTo, so it is in meters, and -1 means unset.
     */
    private double longitude = -1;
    private double latitude = -1;
    private int threshold = -1;
    /**
     * Seconds before arrival at which a time alarm starts warning; -1 when unset.
     */
    private int leadTime = -1;

    /**
     * Not written to the Parcel, so an Alarm rebuilt from a Parcel has no controller, and its
     * start, stop and refresh do nothing.
     */
    private Context context;
    private AlarmController controller;
    private AlarmListener listener;

    public interface AlarmController{
        void start();
        void stop();
        void refresh();
    }
    public interface AlarmListener{
        void onSpeech(Alarm alarm, String message);
        void onMessage(Alarm alarm, String title, String message);
        void onNotify(Alarm alarm, String title, String message, boolean cancelable);
    }

    public static Alarm createTimeAlarm(Context context, Stop stop, int leadTime){
        return new Alarm(context, stop, leadTime);
    }

    public static Alarm createLocationAlarm(Context context, Stop stop, double longitude, double latitude, int threshold){
        return new Alarm(context, stop, longitude, latitude, threshold);
    }

    /**
     * Rebuilds an alarm from serialize's output, which must have exactly 12 @-separated fields or
     * the result is null. split with limit -1 keeps trailing empty fields so the count holds.
     * Unparseable numbers become -1, and an unknown type gives null. The Stop gets an empty tag
     * and zero order and coordinates because those are not serialized. The request code is copied
     * after construction, since the constructors leave it at 0.
     */
    public static Alarm parse(Context context, String alarmStr){
        Alarm alarm = null;
        final String delimiter = "@";
        String[] values = alarmStr.split(delimiter, -1);
        if(values.length == 12){
            int type = CommonUtils.parseIntOrDefault(values[0], -1);
            int requestCode = CommonUtils.parseIntOrDefault(values[1], -1);
            Stop stop = Stop.create("",
                    CommonUtils.parseIntOrDefault(values[2], -1),
                    CommonUtils.urlDecode(values[3]),
                    CommonUtils.parseIntOrDefault(values[4], -1),
                    CommonUtils.urlDecode(values[5]),
                    CommonUtils.parseIntOrDefault(values[6], -1),
                    CommonUtils.urlDecode(values[7]), 0 ,0 ,0);
            double longitude = CommonUtils.parseDoubleOrDefault(values[8], -1);
            double latitude = CommonUtils.parseDoubleOrDefault(values[9], -1);
            int threshold = CommonUtils.parseIntOrDefault(values[10], -1);
            int leadTime = CommonUtils.parseIntOrDefault(values[11], -1);

            switch (type){
                case 0: // time alarm
                    alarm = createTimeAlarm(context, stop, leadTime);
                    break;
                case 1: // location alarm
                    alarm = createLocationAlarm(context, stop, longitude, latitude, threshold);
                    break;
            }
            if(alarm != null){
                alarm.type = type;
                alarm.requestCode = requestCode;
            }
        }
        return alarm;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change must be made in
     * both.
     */
    protected Alarm(Parcel in) {
        this.type = in.readInt();
        this.requestCode = in.readInt();
        this.stop = in.readParcelable(Stop.class.getClassLoader());
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.threshold = in.readInt();
        this.leadTime = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.requestCode);
        dest.writeParcelable(this.stop, flags);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeInt(this.threshold);
        dest.writeInt(this.leadTime);
    }

    public Alarm(Context context, Stop stop){
        this.context = context;
        this.stop = stop;
    }

    /**
     * leadTime must be assigned before TimeAlarm is created, because its constructor derives the
     * deadline from it and starts the poll timer at once.
     */
    public Alarm(Context context, Stop stop, int leadTime){
        this(context, stop);
        this.leadTime = leadTime;
        controller = new TimeAlarm();
    }

    /**
     * Coordinates are set before LocationAlarm is created, because its constructor copies them
     * into the target Location and registers for location updates immediately.
     */
    public Alarm(Context context, Stop stop, double longitude, double latitude, int threshold){
        this(context, stop);
        this.longitude = longitude;
        this.latitude = latitude;
        this.threshold = threshold;
        controller = new LocationAlarm();
    }

    /**
     * Call before start so that the PendingIntents use this request code and notifications reach
     * the listener.
     */
    public void attach(int requestCode, AlarmListener listener){
        this.requestCode = requestCode;
        this.listener = listener;
    }

    public int getType(){
        return type;
    }
    public int getRequestCode() { return requestCode; }
    public Stop getStop() {
        return stop;
    }

    /**
     * Field order must match parse's indices. Text fields go through CommonUtils.urlEncode and
     * parse decodes them; numbers are written raw. Example: a time alarm with request code 5 and
     * leadTime 300 starts with 0@5@ and ends with @-1.0@-1.0@-1@300.
     */
    public String serialize(){
        final String delimiter = "@";
        String content =
                String.valueOf(getType()) + delimiter +
                        String.valueOf(getRequestCode()) + delimiter +
                        stop.busId + delimiter +
                        CommonUtils.urlEncode(stop.name) + delimiter +
                        stop.sub + delimiter +
                        CommonUtils.urlEncode(stop.code) + delimiter +
                        stop.dir + delimiter +
                        CommonUtils.urlEncode(stop.stopName) + delimiter +
                        longitude + delimiter +
                        latitude + delimiter +
                        threshold + delimiter +
                        leadTime
                ;
        return content;
    }

    // AlarmController
    public void start(){
        // Starting also refreshes once, so a time alarm fetches data and arms the alarm clock
        // right away.
        if(controller != null){
            controller.start();
            refresh();
        }
    }
    public void stop(){
        if(controller != null){
            controller.stop();
        }
    }
    public void refresh(){
        if(controller != null){
            controller.refresh();
        }
    }

    // Time Alarm //////////////////////////////////////////////////////////////////////////////////////////////////////
    private class TimeAlarm implements Observer, AlarmController {
        /**
         * Warning limit in seconds, equal to leadTime plus 59. For example, leadTime 300 gives
         * 359, and deadline/60 then shows 5 minutes.
         */
        private int deadline;
        /**
         * Last known seconds until arrival, or -1 when unknown; elapsed counts seconds since that
         * estimate was set.
         */
        private int remaining;
        private int elapsed;
        private String title;
        private Timer timer;
        private StopUpdater tracker;
        private ArrivalInfo arrival;
        private String lastMessage;

        /**
         * Runs every 10 seconds. While an estimate exists, it adds 10 to elapsed, and after 120
         * seconds with no tracker update it subtracts those 120 seconds itself. Example: 600 with
         * no updates becomes 480 on the twelfth tick, and an estimate pushed below zero is then
         * treated as unknown.
         */
        private class PollTask extends TimerTask {
            @Override
            public void run() {
                if(remaining >= 0){
                    elapsed += 10;
                    if(elapsed >= 120){
                        onRemainingChanged(remaining - elapsed);
                    }
                }
            }
        }

        /**
         * Runs inside the Alarm constructor, so it relies on stop and leadTime being set already;
         * the timer starts ticking here, before start is called.
         */
        public TimeAlarm(){
            type = 0;
            title = String.format("%s: %s (%s)", stop.name, stop.stopName, stop.code);
            tracker = new StopUpdater(stop);
            tracker.addObserver(this);
            arrival = tracker.getStopModel();
            deadline = leadTime + 60 -1;
            remaining = -1;
            elapsed = 0;
            timer = new Timer();
            timer.scheduleAtFixedRate(new PollTask(), 0, 10000);
        }

        @Override
        public void start(){
            if(tracker != null) tracker.start();
        }
        @Override
        public void stop(){
            // The alarm clock is cancelled only while the tracker is still set, so a second stop
            // does not touch AlarmManager again.
            if(tracker != null) {
                tracker.stop();
                tracker = null;
                cancelAlarmClock();
            }
            if(timer != null){
                timer.cancel();
                timer = null;
            }
        }
        @Override
        public void refresh(){
            // Runs on a new thread, so the tracker update and the AlarmManager call stay off the
            // caller's thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(tracker != null) tracker.update(false);
                    scheduleAlarmClock();
                }
            });
            thread.start();
        }

        @Override
        public void update(Observable observable, Object o) {
            // Statuses that carry arrival data pass the model's remaining seconds, and every other
            // status marks the estimate unknown with -1. The cast assumes the observable passes an
            // ArrivalStatus.
            ArrivalStatus status = (ArrivalStatus) o;
            switch (status){
                case UpdateData:
                case Arrived:
                case Arriving:
                case OnTheWay:
                    onRemainingChanged(arrival.getRemainingSeconds());
                    break;

                case Unkown:
                case Loading:
                case Stopping:
                case ClientTimeout:
                case ServerTimout:
                case NoData:
                    onRemainingChanged(-1);
                    break;
            }
        }

        /**
         * Arms a system alarm clock 30 seconds from now. When it fires, AlarmManager starts
         * AlarmService with the update intent, and the alarm clock details use showIntent. The
         * update intent uses requestCode so that cancelAlarmClock can match it. showIntent uses
         * the current time as its request code, so each call gets a distinct PendingIntent. Below
         * Android M nothing is scheduled.
         */
        @SuppressLint("NewApi")
        private void scheduleAlarmClock() {
            int interval = 1000 * 30;
            PendingIntent updateIntent = PendingIntent.getService(Alarm.this.context, requestCode, AlarmService.createUpdateIntent(Alarm.this.context, 0, requestCode), PendingIntent.FLAG_ONE_SHOT);
            PendingIntent showIntent = PendingIntent.getActivity(Alarm.this.context, (int)System.currentTimeMillis(), AlarmService.createOptionsIntent(Alarm.this.context, Alarm.this), PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) Alarm.this.context.getSystemService(Context.ALARM_SERVICE);
            long triggerTime = System.currentTimeMillis() + interval;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, showIntent), updateIntent);
            }
        }

        /**
         * Rebuilds the update PendingIntent with the same request code and intent as
         * scheduleAlarmClock, so AlarmManager matches it and removes that pending alarm.
         */
        private void cancelAlarmClock() {
            PendingIntent updateIntent = PendingIntent.getService(Alarm.this.context, requestCode, AlarmService.createUpdateIntent(Alarm.this.context, 0, requestCode), PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) Alarm.this.context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(updateIntent);
        }

        /**
         * Whole minutes rounded down; for example, 179 seconds gives 2.
         */
        private String formatMinutes(int seconds){
            int minutes = seconds / 60;
            return String.format(Locale.getDefault(), "%d分", minutes);
        }

        /**
         * Records a new estimate and resets the poll counter. Unknown values and values beyond the
         * deadline go to updateMessage; within the deadline the listener gets an Arriving message
         * instead. Example with deadline 359: 400 goes to updateMessage, while 300 sends Arriving
         * in 5 minutes. Synchronized because the timer thread calls it as well as update.
         */
        private synchronized void onRemainingChanged(int remaining){
            this.remaining = remaining;
            this.elapsed = 0;
            if(this.remaining < 0){
                updateMessage();
            } else if(deadline < 0 || this.remaining - deadline > 0 ){
                updateMessage();
            } else {
                if(listener != null){
                    int minutues = (int)Math.floor(this.remaining/ 60);
                    String text2 = AppConfig.isChinese() ?
                            String.format(Locale.getDefault(), "將於 %d 分後到站", minutues) :
                            String.format(Locale.getDefault(), "Arriving in %d minutes", minutues);
                    listener.onMessage(Alarm.this,  this.title, text2);
                }
            }
        }

        /**
         * An unknown estimate, or one above 12 hours (43200 s), uses the arrival model's text and
         * the unknown template with no speech. Otherwise it uses whole minutes and a template
         * chosen by whether more than 120 seconds remain. The second format argument is the
         * deadline in minutes. The listener is called only when the text changes, and speech is
         * sent only for a positive estimate. The notification is cancelable only when leadTime is
         * positive.
         */
        private synchronized void updateMessage(){
            int messageId = 0;
            int speechId = 0;
            String amount = "";
            Resources resources = Alarm.this.context.getResources();
            String message;
            String speech = "";
            if(remaining > 3600 * 12 || remaining < 0){
                amount = this.arrival.text;
                messageId = AppResources.Strings.alarm_status_message_geton_unknwon;
            } else {
                amount = formatMinutes(remaining);
                messageId = (remaining > 120) ? AppResources.Strings.alarm_status_message_geton : AppResources.Strings.alarm_status_message_geton_approaching;
                speechId = (remaining > 120) ? AppResources.Strings.alarm_status_speech_geton : AppResources.Strings.alarm_status_speech_geton_approaching;
            }
            message = String.format(resources.getString(messageId), amount, Integer.toString(deadline/60));
            if(speechId > 0){
                speech = String.format(resources.getString(speechId), amount);
            }
            // Keeps only the text before the first ( when no deadline applies, so this relies on
            // the template containing that character.
            if(deadline < 0){
                message = message.substring(0, message.indexOf("("));
            }
            if(lastMessage == null || !lastMessage.equals(message)){
                lastMessage = message;
                if(listener != null){
                    if(remaining > 0) listener.onSpeech(Alarm.this, speech);
                    listener.onNotify(Alarm.this,  this.title, lastMessage, leadTime > 0);
                }
            }
        }
    }

    // Location Alarm //////////////////////////////////////////////////////////////////////////////////////////////////////
    private class LocationAlarm implements Runnable, Observer, AlarmController {
        private String title;
        private boolean running;
        private Thread worker;
        private Location targetLocation;
        private Location currentLocation;
        private LocationTracker locationProvider;
        private String lastMessage;

        /**
         * Registers with the location tracker here, so updates can arrive before start is called.
         */
        public LocationAlarm(){
            type = 1;
            this.title = String.format("%s: %s (%s)", stop.name, stop.stopName, stop.code);
            this.targetLocation = new Location("");
            this.targetLocation.setLongitude(longitude);
            this.targetLocation.setLatitude(latitude);
            this.locationProvider = new LocationTracker(Alarm.this.context, true);
            this.locationProvider.register(this);
        }

        @Override
        public void update(Observable observable, Object o) {
            // Notifications with a null argument are ignored. Within threshold meters the listener
            // gets an Approaching message with the distance. Beyond the threshold, or with no fix
            // yet (distance -1), notifyGetOff sends the get-off notification.
            if(o != null){
                currentLocation = this.locationProvider.getLocation();
                int distance = distanceToTarget();
                if(distance >= 0 && distance <= threshold){
                    if(listener != null){
                        String title = this.title;
                        String message = AppConfig.isChinese() ?
                                "接近站牌中" + "(" + CommonUtils.formatDistance(distance) + ")" :
                                "Approaching" + "(" + CommonUtils.formatDistance(distance) + ")";
                        listener.onMessage(Alarm.this, title, message);
                    }
                } else {
                    notifyGetOff();
                }
            }
        }

        @Override
        public void start() {
            this.running = true;
            this.worker = new Thread(this);
            this.worker.start();
        }

        @Override
        public void stop() {
            // Ends the worker loop within one 3-second sleep and stops location callbacks.
            this.running = false;
            this.worker = null;
            this.locationProvider.unregister(this);
            this.locationProvider = null;
        }

        @Override
        public void refresh() {

        }

        @Override
        public void run() {
            // Sleeps in 3-second steps until stop clears running, and interruptions are ignored.
            while (this.running){
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {

                }
            }
        }

        private int distanceToTarget(){
            // Whole meters, truncated, or -1 before the first fix.
            int meters = -1;
            if(currentLocation != null && targetLocation != null){
                meters = (int)currentLocation.distanceTo(targetLocation);
            }
            return meters;
        }

        private void notifyGetOff(){
            // Fills the get-off template with the current distance and the threshold, and notifies
            // only when the text changes, always as cancelable.
            String message = String.format(Alarm.this.context.getResources().getString(AppResources.Strings.alarm_status_message_getoff), CommonUtils.formatDistance(distanceToTarget()), CommonUtils.formatDistance(threshold));
            if(lastMessage == null || !lastMessage.equals(message)){
                lastMessage = message;
                if(listener != null) listener.onNotify(Alarm.this,  this.title, lastMessage, true);
            }
        }
    }
}
