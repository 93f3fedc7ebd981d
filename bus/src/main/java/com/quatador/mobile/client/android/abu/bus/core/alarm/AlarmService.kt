/*
 * Runs a foreground Android service that keeps the active stop alarms in a map keyed by integer
 * id. An alarm is either a timer alarm (type 0) or a radius alarm (type 1). Callers use the
 * companion helpers to build intents with actions such as Create, Update, Cancel and Speech, and
 * onStartCommand sends each one to a synchronized handler. All handlers share the alarms map and
 * the notification manager. After each change, stopIfIdle decides whether the service leaves the
 * foreground or stops once no alarms remain.
 */
package com.quatador.mobile.client.android.abu.bus.core.alarm

import model.BusStopInfo
import reminder.AlarmHelper
import config.Features
import notifications.NotificationChannelType
import config.ThemeColors
import utils.Feedback
import utils.ForegroundNotifier
import utils.SignInCallback
import res.ResourceStrings

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService

import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2

import java.util.concurrent.ConcurrentHashMap

class AlarmService : LifecycleService() {
    /**
     * An entry exists from startAlarm until cancelAlarm removes it, and an empty map is the only
     * state in which stopIfIdle goes on to shut the service down.
     */
    private val alarms = ConcurrentHashMap<Int, IJetpackPack>()
    /**
     * Assigned in onCreate, which runs before any onStartCommand, so every handler can use it.
     */
    private lateinit var notificationManager: NotificationManagerCompat
    private val helper by lazy { AlarmHelper() }
    /**
     * onCancel removes an alarm by id. onCancelRemind starts reminding and posts cancelRemind on a
     * fresh HandlerThread after delaySeconds, so a delay of 30 seconds becomes 30000 ms.
     */
    private val scheduler: ReportProcessor = ReportProcessor(
        onCancel = { id -> cancelAlarm(id) },
        onCancelRemind = { delaySeconds ->
            helper.startReminding()
            val cancelRemindThread = HandlerThread(CANCEL_REMIND_THREAD)
            cancelRemindThread.start()
            Handler(cancelRemindThread.looper).postDelayed({
                cancelRemind()
                // Quitting after the single posted task lets each one-shot thread end instead of
                // staying alive.
                cancelRemindThread.quitSafely()
            }, (delaySeconds * 1000).toLong())
        },
        context = this@AlarmService,
        lifeCycle = this.lifecycle
    )

    /**
     * Stops the reminder and then checks whether the service can stop, so the service may end if
     * no alarms are registered.
     */
    @Synchronized
    private fun cancelRemind() {
        helper.stopReminding()
        stopIfIdle()
    }

    /**
     * Starts the alarm before registering it, so it is already running when an update or cancel
     * can find it by id. Speech for the new id starts off.
     */
    @Synchronized
    private fun startAlarm(alarm: IJetpackPack) {
        alarm.start()
        alarms[alarm.getId()] = alarm
        ThemeColors(this).setSpeechEnabled(false, alarm.getId())
    }

    /**
     * The safe call ignores unknown ids, but stopIfIdle still runs, so an update for id -1 with no
     * alarms left can stop the service.
     */
    @Synchronized
    private fun updateAlarm(id: Int) {
        alarms[id]?.update()
        stopIfIdle()
    }

    /**
     * Moves the service to the foreground only on API 26 and above, using notification id 903.
     * From API 29 the location service type is passed; below that it is null.
     */
    @Synchronized
    private fun ensureForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForegroundNotifier.startForeground(
                context = this,
                notificationId = 903,
                channelType = NotificationChannelType.ForegroundServiceChannel,
                fgServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else null
            )
        }
    }

    /**
     * Returns at once while any alarm exists. When Features.isEnabled() is true, it leaves the
     * foreground but keeps the service and notifications, and stops only if
     * releaseForegroundService is set. Otherwise it clears all notifications and stops the
     * service.
     */
    @Synchronized
    private fun stopIfIdle(releaseForegroundService: Boolean = false) {
        if (alarms.isNotEmpty()) return
        if (Features.isEnabled()) {
            stopForeground(1)
            if (releaseForegroundService) stopSelf()
            return
        }
        notificationManager.cancelAll()
        stopForeground(1)
        stopSelf()
    }

    /**
     * Toggles the stored flag first and notifies the alarm only if it is still registered. It then
     * reads the flag back, so turning speech off shows speechOff.
     */
    @Synchronized
    private fun handleSpeech(alarmId: Int) {
        val themeColors = ThemeColors(this)
        themeColors.toggleSpeech(alarmId)
        if (alarms.containsKey(alarmId)) alarms[alarmId]?.onSpeechToggled()

        Feedback.showToast(
            this,
            if (themeColors.isSpeechEnabled(alarmId))
                ResourceStrings.speechOn
            else
                ResourceStrings.speechOff
        )
    }

    //確保同時間只有一個startCommand在執行，避免讀寫alarms、notificationManager
    @Synchronized
    private fun cancelAlarm(id: Int) {
        // The alarm is stopped before it leaves the map. The notification with the same id is then
        // cleared, so an unknown id only clears that notification.
        alarms[id]?.stop()
        alarms.remove(id)
        notificationManager.cancel(id)
        stopIfIdle()
    }

    /**
     * A missing alarmId extra gives -1, which cancels nothing but still shows the cancelled toast.
     */
    @Synchronized
    private fun handleCancel(intent: Intent) {
        val alarmId = intent.getIntExtra("alarmId", -1)
        cancelAlarm(alarmId)
        Feedback.showToast(
            this,
            ResourceStrings.alarmCancelled
        )
    }

    @Synchronized
    private fun handleUpdate(intent: Intent) {
        val alarmId = intent.getIntExtra("alarmId", -1)
        updateAlarm(alarmId)
    }

    @Synchronized
    private fun handleCreate(intent: Intent) {
        // A request without a stop extra is dropped silently, and any type other than 0 or 1 is
        // also ignored.
        val stop = intent.getParcelableExtra<BusStopInfo>("stop") ?: return
        when (intent.getIntExtra("type", -1)) {
            0 -> {
                val seconds = intent.getIntExtra("seconds", -1)
                // Each created alarm takes the current request code and then increments it, so ids
                // start at 100000 and grow by one per alarm in this process.
                val alarm = EmbraceBridge.create(
                    context = this,
                    id = nextRequestCode++,
                    stop = stop,
                    seconds = seconds,
                    scheduler = scheduler,
                    owner = this
                )
                startAlarm(alarm)
                Feedback.showToast(
                    context = this,
                    message = ResourceStrings.alarmCreated
                )
            }
            1 -> {
                // The keys "long" and "lat" match startRadiusAlarm. A missing radius falls back to
                // 500.
                val longitude = intent.getDoubleExtra("long", -1.0)
                val latitude = intent.getDoubleExtra("lat", -1.0)
                val alarm = RadiusAlarm.create(
                    context = this,
                    id = nextRequestCode++,
                    stop = stop,
                    longitude = longitude,
                    latitude = latitude,
                    radius = intent.getIntExtra("radius", 500),
                    scheduler = scheduler,
                    owner = this
                )
                startAlarm(alarm)
                Feedback.showToast(
                    context = this,
                    message = ResourceStrings.alarmCreated
                )
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return null
    }

    /**
     * Clears leftover notifications whenever the service is created and enters the foreground
     * right away.
     */
    override fun onCreate() {
        super.onCreate()
        notificationManager = NotificationManagerCompat.from(this)
        notificationManager.cancelAll()
        ensureForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // The system passes a null intent when it restarts a sticky service. In that case the
        // service stops fully if no alarms are registered.
        if (intent == null) {
            stopIfIdle(true)
            return Service.START_STICKY
        }
        // Create and Speech call ensureForeground again before they are handled. Unrecognized
        // actions reach the empty branch and still return START_STICKY.
        when (AlarmAction.fromAction(intent.action)) {
            AlarmAction.Create -> {
                ensureForeground()
                handleCreate(intent)
            }
            AlarmAction.Update -> handleUpdate(intent)
            AlarmAction.Cancel -> handleCancel(intent)
            AlarmAction.Speech -> {
                ensureForeground()
                val alarmId = intent.getIntExtra("alarmId", -1)
                handleSpeech(alarmId)
            }
            AlarmAction.CancelRemind -> cancelRemind()
            else -> {}
        }
        return Service.START_STICKY
    }

    companion object {
        private const val CANCEL_REMIND_THREAD = "cancelRemind"

        private const val CANCEL_REMIND_ACTION = "CancelRemind"

        /**
         * Lives in the companion object, so the counter is shared by every service instance in the
         * process.
         */
        @Volatile
        private var nextRequestCode = 100000

        fun createCancelIntent(context: Context, alarmId: Int) =
            Intent(context, AlarmService::class.java).apply {
                action = "Cancel"
                putExtra("alarmId", alarmId)
            }

        /**
         * cancelRemind never reads the alarmId extra that this intent carries.
         */
        fun createCancelRemindIntent(context: Context, alarmId: Int) =
            Intent(context, AlarmService::class.java).apply {
                action = CANCEL_REMIND_ACTION
                putExtra("alarmId", alarmId)
            }

        /**
         * The alarm id is passed as the alarm to cancel only when isSetTop is true.
         */
        fun createRouteIntent(context: Context, alarm: IJetpackPack, isSetTop: Boolean) = RouteActivityV2.createIntent(
                context = context,
                stop = alarm.getTimeTableInfo(),
                alarmIdToCancel = if (isSetTop) alarm.getId() else null
            )

        fun createSpeechIntent(context: Context, alarmId: Int) =
            Intent(context, AlarmService::class.java).apply {
                action = "Speech"
                putExtra("alarmId", alarmId)
            }

        fun createUpdateIntent(context: Context, alarmId: Int) =
            Intent(context, AlarmService::class.java).apply {
                action = "Update"
                putExtra("alarmId", alarmId)
            }

        /**
         * Sends a type 1 Create intent through startServiceCompat, using the same extra keys that
         * handleCreate reads.
         */
        fun startRadiusAlarm(
            context: Context,
            stop: BusStopInfo,
            lng: Double,
            lat: Double,
            radius: Int
        ) {
            val intent = Intent(context, AlarmService::class.java).apply {
                action = "Create"
                putExtra("type", 1)
                putExtra("stop", stop)
                putExtra("long", lng)
                putExtra("lat", lat)
                putExtra("radius", radius)
            }
            SignInCallback.startServiceCompat(context, intent)
        }

        /**
         * Converts minutes to seconds for handleCreate, so 5 minutes is sent as 300.
         */
        fun startTimerAlarm(context: Context, stop: BusStopInfo, minutes: Int) {
            val intent = Intent(context, AlarmService::class.java).apply {
                action = "Create"
                putExtra("type", 0)
                putExtra("stop", stop)
                putExtra("seconds", minutes * 60)
            }
            SignInCallback.startServiceCompat(context, intent)
        }
    }
}
