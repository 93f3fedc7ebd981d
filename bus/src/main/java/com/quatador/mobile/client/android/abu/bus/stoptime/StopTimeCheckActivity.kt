/*
 * Runs an arrival timer for one bus stop that comes from the launching intent, keeps the screen
 * on, and reads arrival information aloud through text-to-speech. On creation it starts the
 * platform TTS data check; a pass builds a TtsController asynchronously and registers it as a
 * lifecycle observer, and any other result opens the voice-data install screen. The Compose
 * content collects the view model's route and UI state and the volume controller's flows, shows
 * the volume sheet once both stop and route exist, and asks the controller to refresh speech after
 * each such recomposition. onResume saves the music-stream volume and applies a computed level,
 * and onPause puts the saved level back. The controller picks a SpeechEngine per SpeechMode, which
 * speaks either when the text changes or on a fixed timer.
 */
package com.quatador.mobile.client.android.abu.bus.stoptime

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import appbar.BusTopAppBar
import arrival.speech
import audio.TtsPlayer
import base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.ui.view.OptionsDialog
import com.yahoo.mobile.client.share.logging.Log
import icons.BusIcons
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.collections.immutable.persistentListOf
import model.BusStopInfo
import res.ResourceStrings
import screen.VolumeSheet
import config.Features
import settings.VolumeController
import theme.BusTheme
import tracking.TrackingEvent
import tracking.ExtraKey as TrackingExtra
import tracking.TrackingScreen
import tts.TtsEngine
import utils.Feedback
import util.yi13nSend
import util.yi13nSendScreenView

class StopTimeCheckActivity : BaseActivity() {

    /**
     * Null when the intent carries no stop extra; the screen then never shows the volume sheet and
     * no speech is refreshed.
     */
    private val stop: BusStopInfo? by lazy { intent.getParcelableExtra(Launcher.STOP_EXTRA) }

    /**
     * The factory lambda runs only on first access to viewModel, after construction, so
     * checkIntervalMillis declared below is already set; the refresh interval is converted from
     * seconds, e.g. 30 becomes 30000 ms.
     */
    private val viewModel: StopTimeViewModel by viewModels {
        StopTimeViewModel.Factory(
            volumeController.remoteConfig().refreshIntervalSeconds() * 1000L,
            checkIntervalMillis,
            stop
        )
    }

    private val checkIntervalMillis = 200L

    private val speakerEnabled by lazy { Features.isSpeakerSupported() }
    private val volumeController: VolumeController by lazy {
        VolumeController(this)
    }

    /**
     * Stays null until the TTS check passes and TtsController.create succeeds.
     */
    private var ttsController: TtsController? = null
    /**
     * Music-stream level captured in onResume and restored in onPause; it is 0 until the first
     * resume.
     */
    private var savedVolume = 0
    /**
     * Queries the system service on every access and yields null if the result is not an
     * AudioManager, so each caller guards with let.
     */
    private val audioManager: AudioManager? get() = getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    private fun setVolume(manager: AudioManager, level: Int, flags: Int) {
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, level, flags)
    }
    private fun getMaxVolume(manager: AudioManager) = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    private fun getCurrentVolume(manager: AudioManager) = manager.getStreamVolume(AudioManager.STREAM_MUSIC)

    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which the result API requires.
     */
    private val ttsCheckLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onTtsCheckResult)

    private fun onTtsCheckResult(result: ActivityResult) {
        when (result.resultCode) {
            TextToSpeech.Engine.CHECK_VOICE_DATA_PASS -> {
                // TTS pass
                lifecycleScope.launchWhenResumed {
                    val ttsController = try {
                        TtsController.create(
                            applicationContext,
                            volumeController.speechMode,
                            speakerEnabled,
                            object : TtsController.SpeechProvider {
                                // Yields an empty string when there is no route or no speech text;
                                // speak and TimedSpeech.startTimer both skip empty text, so
                                // nothing is said before data arrives.
                                override fun getSpeech(): String {
                                    return viewModel.route.value?.route?.let { route ->
                                        route.speech(applicationContext, speakerEnabled)?.toString() ?: ""
                                    } ?: ""
                                }
                            }
                        )
                    } catch (e: Exception) {
                        // A failed engine init surfaces here as the RuntimeException from create,
                        // so a null controller leads to the toast below.
                        Log.e("StopTimeCheckActivity", e)
                        null
                    }
                    // Any earlier controller is stopped, has its engine released and is detached
                    // first, so a repeated check result never leaves two controllers observing the
                    // lifecycle.
                    this@StopTimeCheckActivity.ttsController?.also { controller ->
                        controller.stopSpeaking()
                        lifecycle.removeObserver(controller)
                    }
                    if (ttsController != null) {
                        lifecycle.addObserver(ttsController)
                        this@StopTimeCheckActivity.ttsController = ttsController

                        // Builds the first speaker; without this call speaker stays null and
                        // updateSpeaking does nothing.
                        ttsController.setSpeechMode(volumeController.speechMode)
                    } else {

                        Feedback.showToast(
                            this@StopTimeCheckActivity,
                            ResourceStrings.ttsUnavailable
                        )
                    }
                }
            }

            else -> {
                // install TTS
                try {
                    // Any result other than a pass, including a cancelled check, sends the user to
                    // install voice data.
                    val installIntent = Intent().apply {
                        action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                    }
                    startActivity(installIntent)
                } catch (e: ActivityNotFoundException) {
                    // A device with no activity for the install action gets a toast instead of a
                    // crash.
                    Feedback.showToast(this, ResourceStrings.ttsUnavailable)

                }
            }
        }
    }

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display awake while this window is shown so the timer stays visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        try {
            val checkIntent = Intent().apply {
                action = TextToSpeech.Engine.ACTION_CHECK_TTS_DATA
            }
            // The check's outcome arrives later in onTtsCheckResult; a missing handler throws here
            // and only shows a toast.
            ttsCheckLauncher.launch(checkIntent)
        } catch (e: ActivityNotFoundException) {

            Feedback.showToast(
                this@StopTimeCheckActivity,
                ResourceStrings.ttsUnavailable
            )

        }

        setContent {
            BusTheme {

                Scaffold(
                    topBar = {
                        BusTopAppBar(
                            title = stringResource(id = ResourceStrings.arrivalTimerTitle),
                            elevation = 0.dp,
                            actions = {
                                IconButton(onClick = { viewModel.onBackClick() }) { BusIcons.Back() }
                            }
                        )
                    }
                ) {

                    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

                    // Route updates are collected only while RESUMED, so paused screens do not
                    // recompose or trigger speech refreshes.
                    val route by viewModel.route.collectAsStateWithLifecycle(minActiveState = Lifecycle.State.RESUMED)
                    val currentStop = stop
                    val currentRoute = route
                    val volumeLevelWrapped by volumeController.volumeFlow.collectAsStateWithLifecycle()
                    val speechModeWrapped by volumeController.speechModeFlow.collectAsStateWithLifecycle()

                    if (currentRoute != null && currentStop != null) {

                        val speaker = speakerEnabled
                        // A stored level of -1 means none has been set, so the live stream volume
                        // is shown instead, or 0 when no AudioManager is available.
                        val volumeLevel = if (volumeLevelWrapped == -1) {
                            audioManager?.let { getCurrentVolume(it) } ?: 0
                        } else {
                            volumeLevelWrapped
                        }

                        val maxVolume = audioManager?.let { getMaxVolume(it) } ?: 0

                        // The callback ignores its argument and opens the route screen for
                        // currentStop only while the view model still holds a route.
                        val trackingAction: (BusStopInfo) -> Unit = { _: BusStopInfo ->
                            yi13nSend("arrival_timer_bus_route") {
                                event(source)
                            }
                            if (viewModel.route.value != null) {
                                RouteActivityV2.start(this@StopTimeCheckActivity, currentStop)
                            }
                        }

                        // Saves the level in the volume controller and applies it to the music
                        // stream; FLAG_PLAY_SOUND makes the change audible as feedback.
                        val onVolume: (Int) -> Unit = {
                            level: Int ->
                            volumeController.setVolumeLevel(level)
                            audioManager?.let { setVolume(it, level, AudioManager.FLAG_PLAY_SOUND) }
                        }

                        VolumeSheet.show(
                            currentStop,
                            currentRoute,
                            speaker,
                            volumeLevel,
                            maxVolume,
                            trackingAction,
                            onVolume
                        )

                        // SideEffect runs after each successful recomposition of this branch, so
                        // every route update calls refresh: ChangeSpeech speaks only on new text,
                        // TimedSpeech starts its timer if none is running.
                        SideEffect {
                            ttsController?.updateSpeaking()
                        }
                    }

                    // The option order below must match SpeechMode ordinals, because
                    // selectedOption is the ordinal and the chosen index goes back through
                    // fromIndex.
                    if (uiState == StopTimeViewModel.UiState.SpeakerOption) {
                        OptionsDialog.show(
                            title = stringResource(id = ResourceStrings.speechOptionsTitle),
                            button1Text = stringResource(id = ResourceStrings.confirm),
                            button2Text = stringResource(id = ResourceStrings.cancel),
                            negativeIsLeft = true,
                            options = persistentListOf(
                                stringResource(id = ResourceStrings.speechWhenChanged),
                                stringResource(id = ResourceStrings.speechEvery15Seconds),
                                stringResource(id = ResourceStrings.speechEvery30Seconds)
                            ),
                            selectedOption = speechModeWrapped.index,
                            onSelected = { index: Int? ->
                                index?.also {
                                    // A null index means the dialog was cancelled: the mode stays
                                    // unchanged, tracking records cancel, and the dialog is still
                                    // hidden.
                                    val mode = SpeechMode.fromIndex(it)
                                    volumeController.setSpeechMode(mode)
                                    ttsController?.apply { setSpeechMode(mode) }
                                }
                                yi13nSend("arrival_timer_options") {
                                    event(source)
                                    extras {
                                        put(
                                            TrackingExtra.OPTIONS,
                                            if (index != null) "save" else "cancel"
                                        )
                                    }
                                }
                                viewModel.hideOptions()
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Restores the volume saved on resume with no flags, so no sound plays and no volume UI
     * appears; the TtsController receives its own onPause as an observer.
     */
    override fun onPause() {
        super.onPause()
        volumeController.pause()

        audioManager?.let { setVolume(it, savedVolume, 0) }
    }

    override fun onResume() {
        super.onResume()
        volumeController.resume()

        yi13nSendScreenView(TrackingScreen.ArrivalTimer) {
            event(source)
        }

        // The pre-change level is saved first so onPause can restore it; the computed level is
        // then applied and stored so the sheet shows it.
        audioManager?.let { manager ->
            savedVolume = getCurrentVolume(manager)
            val volume = volumeController.computeVolume(getCurrentVolume(manager))
            setVolume(manager, volume, 0)
            volumeController.setVolumeLevel(volume)
        }
    }

    /**
     * The declaration order sets index through ordinal, so reordering entries changes which dialog
     * option selects which mode.
     */
    enum class SpeechMode {
        WHEN_CHANGED,
        WHEN_15_SECONDS,
        WHEN_30_SECONDS;

        val index: Int get() = ordinal

        companion object {
            /**
             * Any index outside 1 and 2, including 0 and negatives, falls back to WHEN_CHANGED.
             */
            fun fromIndex(index: Int) = when (index) {
                1 -> WHEN_15_SECONDS
                2 -> WHEN_30_SECONDS
                else -> WHEN_CHANGED
            }
        }
    }

    /**
     * Owns the TTS engine and the current SpeechEngine; setSpeechMode replaces the speaker, and
     * lifecycle callbacks pause, resume and release it.
     */
    class TtsController private constructor(
        private var speechMode: SpeechMode,
        private val speechProvider: SpeechProvider,
        private val useTaiwanLocale: Boolean,
        private val context: Context
    ) : DefaultLifecycleObserver {

        interface SpeechProvider {
            fun getSpeech(): String
        }

        private var engine: TtsEngine? = null
        private var speaker: SpeechEngine? = null

        companion object TtsControllerFactory {
            /**
             * Suspends until the TtsEngine init callback reports; success sets rate, pitch and
             * language and resumes with the instance, failure resumes with an exception that the
             * caller catches.
             */
            suspend fun create(
                context: Context,
                speechMode: SpeechMode,
                useTaiwanLocale: Boolean,
                speechProvider: SpeechProvider
            ) = suspendCoroutine { continuation ->
                val instance = TtsController(speechMode, speechProvider, useTaiwanLocale, context)
                instance.engine = TtsEngine(context, "com.google.android.tts") { success ->
                    if (success) {
                        instance.configureEngine()
                        continuation.resume(instance)
                    } else {
                        continuation.resumeWithException(RuntimeException("Unable to init TTS"))
                    }
                }
            }
        }

        abstract class SpeechEngine(
            engine: TtsEngine?,
            protected val provider: SpeechProvider,
            context: Context
        ) {
            /**
             * With a null engine there is no player, so speak and shutdown become no-ops.
             */
            private val player: TtsPlayer? = engine?.let { TtsPlayer(engine, context) }

            abstract fun refresh()
            abstract fun stop()
            abstract fun resume()

            fun shutdown() {
                player?.shutdown()
            }

            /**
             * Reads fresh text from the provider at call time rather than using any cached string.
             */
            fun speak() {
                val speech = provider.getSpeech()
                if (speech.isEmpty()) return
                player?.speak(speech, 3, false)
            }

            class ChangeSpeech(
                initSpeech: String,
                engine: TtsEngine?,
                provider: SpeechProvider,
                context: Context
            ) :
                SpeechEngine(engine, provider, context) {
                private var lastSpeech: String = ""

                /**
                 * Speaks the current text at once, then records initSpeech, so the next refresh
                 * speaks only if the provider's text differs from the text at construction.
                 */
                init {
                    speak()
                    lastSpeech = initSpeech
                }

                override fun refresh() {
                    val newSpeech = provider.getSpeech()
                    if (newSpeech != lastSpeech) {
                        speak()
                        lastSpeech = newSpeech
                    }
                }

                /**
                 * Shuts down this engine's player; onResume later goes through resume instead of
                 * recreating the speaker.
                 */
                override fun stop() {
                    shutdown()
                }

                /**
                 * Clearing lastSpeech makes the next refresh speak any non-empty text again, e.g.
                 * the unchanged arrival text after returning to the screen.
                 */
                override fun resume() {
                    lastSpeech = ""
                    refresh()
                }
            }

            class TimedSpeech(
                private val intervalSeconds: Long,
                engine: TtsEngine?,
                provider: SpeechProvider,
                context: Context
            ) :
                SpeechEngine(engine, provider, context) {
                private var timer: Timer? = null

                init {
                    startTimer()
                }

                /**
                 * Starts only with non-empty text and no running timer, so repeated refresh calls
                 * from recomposition never stack timers; for 15 seconds the period is 15000 ms,
                 * and fixedRateTimer's default zero delay speaks immediately.
                 */
                private fun startTimer() {
                    val speech = provider.getSpeech()
                    if (speech.isNotEmpty() && timer == null) {
                        cancelTimer()
                        val intervalMillis = intervalSeconds * 1000
                        // The timer body runs on the timer's own background thread, not the main
                        // thread.
                        timer = fixedRateTimer(period = intervalMillis) {
                            speak()
                        }
                    }
                }

                /**
                 * Exceptions from cancel or purge are swallowed so stop always goes on to shut
                 * down the player.
                 */
                private fun cancelTimer() {
                    try {
                        timer?.cancel()
                        timer?.purge()
                        timer = null
                    } catch (e: Exception) { }
                }

                override fun refresh() {
                    startTimer()
                }

                /**
                 * Cancels the timer before shutting down the player, so the next resume calls
                 * startTimer and can create a new timer.
                 */
                override fun stop() {
                    cancelTimer()
                    shutdown()
                }

                override fun resume() {
                    startTimer()
                }
            }
        }

        /**
         * Used when a newer controller replaces this one: the speaker stops and the shared engine
         * is released.
         */
        fun stopSpeaking() {
            speaker?.also { it.stop() }
            releaseEngine()
        }

        fun updateSpeaking() {
            speaker?.also { it.refresh() }
        }

        /**
         * The old speaker is stopped before the new one is built so its timer and player do not
         * keep speaking alongside it; every mode shares the same engine.
         */
        fun setSpeechMode(mode: SpeechMode) {
            speaker?.also { it.stop() }
            speaker = null

            speechMode = mode

            speaker = when (speechMode) {
                SpeechMode.WHEN_CHANGED -> {
                    SpeechEngine.ChangeSpeech(speechProvider.getSpeech(), engine, speechProvider, context)
                }
                SpeechMode.WHEN_15_SECONDS -> {
                    SpeechEngine.TimedSpeech(15, engine, speechProvider, context)
                }
                SpeechMode.WHEN_30_SECONDS -> {
                    SpeechEngine.TimedSpeech(30, engine, speechProvider, context)
                }
            }
        }

       /**
        * The engine is released when the activity is destroyed, even if stopSpeaking was never
        * called.
        */
       override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
            releaseEngine()
        }

       /**
        * Follows the activity's pause: ChangeSpeech shuts its player down, TimedSpeech also
        * cancels its timer.
        */
       override fun onPause(owner: LifecycleOwner) {
            super.onPause(owner)
            speaker?.apply { stop() }
        }

       override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)
            speaker?.apply { resume() }
        }

        private fun releaseEngine() {
            engine?.shutdown()
            engine?.stop()
            engine = null
        }

        /**
         * Uses normal rate and pitch; the activity passes speakerEnabled as useTaiwanLocale,
         * choosing Locale.TAIWAN over Locale.US.
         */
        private fun configureEngine() {
            engine?.apply {
                setSpeechRate(1.0f)
                setPitch(1.0f)
                setLanguage(if (useTaiwanLocale) Locale.TAIWAN else Locale.US)
            }
        }
    }

    /**
     * The invoke operator lets callers write StopTimeCheckActivity(context, stop) to build the
     * launch intent; STOP_EXTRA is the same key the lazy stop property reads.
     */
    companion object Launcher {
        private const val STOP_EXTRA = "stop"

        operator fun invoke(context: Context, stop: BusStopInfo) = Intent(
            context,
            StopTimeCheckActivity::class.java
        ).apply {
            putExtra(STOP_EXTRA, stop)
            action = Intent.ACTION_MAIN
        }
    }

    /**
     * Event source attached to every tracking call this activity sends.
     */
    private val source = TrackingEvent.ArrivalTimer
}
