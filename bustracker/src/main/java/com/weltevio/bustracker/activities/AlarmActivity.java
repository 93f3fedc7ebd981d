/*
 * Full-screen alarm that wakes the device, shows over the lock screen, and plays a looping sound,
 * a repeating vibration, or both for a set number of seconds. onCreate takes a wake lock and may
 * lift the keyguard before inflating the view, fills the texts from the launching intent, starts
 * the outputs chosen in AppSettings and schedules a timeout that drops the wake lock and stops
 * them. Finishing by the close button or by leaving the app reaches onPause, where releaseAll also
 * restores the keyguard. The fields player, vibrationTimer, wakeLock and keyguardLock hold what
 * the start methods create so the stop methods can free it.
 */
package com.weltevio.bustracker.activities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmActivity extends FragmentActivity {

    private MediaPlayer player;
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;

    private Timer vibrationTimer;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Window flags are added once the window is attached. Together they wake the screen and
        // keep it on, show the alarm above the lock screen, and let touches outside the dialog
        // reach what lies behind while still reporting them as ACTION_OUTSIDE; releaseWakeLock
        // clears this same set.
        this.getWindow().addFlags(0
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The wake lock is taken before super.onCreate so the screen turns on
        // (ACQUIRE_CAUSES_WAKEUP) as early as possible; it is released either by the timeout below
        // or by releaseAll.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, getPackageName());
        wakeLock.acquire();

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // The locked-screen theme must be set before super.onCreate and setContentView, or the
        // views would be built with the normal theme; keyguardLock stays null when the device was
        // not locked, which releaseAll checks.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            keyguardLock = keyguardManager.newKeyguardLock("com.weltevio.bustracker.AlarmActivity");
            keyguardLock.disableKeyguard();
            setTheme(AppResources.StyleResources.Theme_BusTracker_Dialog_Locked);
        }

        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_alarm);

        Intent intent = getIntent();
        // Any of these extras may be missing; the stop name is only set when a stop was passed.
        Stop stop = intent.getParcelableExtra("stop");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");

        ((TextView) findViewById(AppResources.Ids.text_title)).setText(title);
        ((TextView) findViewById(AppResources.Ids.text_estimate)).setText(message);

        if (null != stop) {
            ((TextView) findViewById(AppResources.Ids.text_stop)).setText(stop.stopName);
        }

        // Shows the time the alarm fired in 24-hour form, e.g. 07:05:09.
        SimpleDateFormat temp = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        ((TextView) findViewById(AppResources.Ids.text_time)).setText(temp.format(new Date()));

        AppSettings settings = new AppSettings(this);

        int type = settings.getAlarmType();
        int duration = settings.getAlarmDuration();

        // 0: sound only, 1: vibration only, 2: both
        if (type == 0 || type == 2) {
            startAlarmSound();
        }

        if (type == 1 || type == 2) {
            startVibration();
        }

        // The handler is bound to the main thread's looper, so after duration seconds (30 becomes
        // 30000 ms) the outputs stop and the screen may sleep, but the activity stays open until
        // it is closed. With a type other than 0, 1 or 2 nothing starts, yet this timeout still
        // runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseWakeLock();
                stopAlarm();
            }
        }, duration * 1000);

        findViewById(AppResources.Ids.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resources are freed only when the activity is really ending; an ordinary pause leaves
        // sound and vibration running.
        if (isFinishing()) {
            releaseAll();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside touches arrive because of FLAG_WATCH_OUTSIDE_TOUCH; returning false keeps them
        // from reaching the default handling in super.onTouchEvent.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through Home or a switch to another app finishes the alarm, which in turn
        // triggers the cleanup in onPause.
        super.onUserLeaveHint();
        finish();
    }

    private void releaseAll() {
        releaseWakeLock();
        stopAlarm();

        // Only set when onCreate found the device locked; re-enabling restores the lock screen
        // that was disabled there.
        if (null != keyguardLock) {
            keyguardLock.reenableKeyguard();
        }
    }

    private void releaseWakeLock() {
        // Window flags may only be changed on the UI thread, and runOnUiThread lets this be called
        // from any thread. The isHeld check matters because this runs from both the timeout and
        // releaseAll.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(0
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                );
                if (null != wakeLock && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        });
    }

    /**
     * Each part has its own try, so a failure while cancelling vibration still lets the player be
     * stopped. Cancelling the timer stops future runs; a buzz already under way ends by itself
     * within 500 ms.
     */
    private void stopAlarm() {
        try {
            if (null != vibrationTimer) {
                vibrationTimer.cancel();
            }
        } catch (Exception e) {
            CommonUtils.reportException(e);
        }

        try {
            if (null != player) {
                player.stop();
                player.release();
            }
        } catch (Exception ignored) {
        }
    }

    private void startAlarmSound() {
        AppSettings appSettings = new AppSettings(this);
        String ringtone = appSettings.getAlarmRingtone();
        // If the ringtone string is null or cannot be opened, or preparing fails, the exception
        // drops control to the bundled raw sound.
        try {
            player = new MediaPlayer();
            player.setDataSource(this, Uri.parse(ringtone));
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception ignored) {
            // Fall back to the bundled ringtone
            try {
                // The fallback prepares asynchronously and starts playback from onPrepared; if
                // this also fails, the error is reported and the alarm stays silent.
                AssetFileDescriptor afd = getResources().openRawResourceFd(AppResources.Raw.apple_ring);
                player = new MediaPlayer();
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                player.setAudioStreamType(AudioManager.STREAM_ALARM);
                player.setLooping(true);
                player.prepareAsync();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if (null != player) {
                            player.start();
                        }
                    }
                });
            } catch (Exception e) {
                CommonUtils.reportException(e);
            }
        }
    }

    private void startVibration() {
        vibrationTimer = new Timer();

        // Runs on the timer's own thread every 3000 ms, starting at once. Each run uses the
        // pattern 0 ms wait, 500 ms on, 500 ms off, and -1 means no repeat, so the device buzzes
        // 500 ms out of every 3 s.
        vibrationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                vibrator.vibrate(new long[]{0, 500, 500}, -1);
            }
        }, 0, 3 * 1000);
    }
}
