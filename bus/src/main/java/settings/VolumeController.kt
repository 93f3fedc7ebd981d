/*
 * Keeps two arrival-timer settings in the private "arrival_timer" preferences file and mirrors
 * each in a StateFlow that screens collect. Each setter updates its flow and its preference
 * together. resume reloads both flows from storage, and pause writes the current flow values back.
 */
package settings

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.stoptime.StopTimeCheckActivity.SpeechMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The arrival timer's sound settings, in the app's preferences: the volume it speaks at (-1 while
 * none is set) and when it speaks. [resume] reads them again (another screen may have changed
 * them), [pause] keeps what the timer set.
 */
class VolumeController(context: Context) {
    /** The remote settings of the timer. Stand-in for the remote config the app can't reach: fixed values. */
    class RemoteConfig {
        /** Seconds between estimate refreshes. */
        fun refreshIntervalSeconds(): Int = 15
    }

    private val preferences = context.getSharedPreferences("arrival_timer", Context.MODE_PRIVATE)
    /**
     * Seeded from storage when the controller is built, so collectors see the saved value, or -1,
     * before any setter runs.
     */
    private val volume = MutableStateFlow(storedVolume())
    private val mode = MutableStateFlow(storedMode())
    val volumeFlow: StateFlow<Int> = volume
    val speechModeFlow: StateFlow<SpeechMode> = mode
    val speechMode: SpeechMode get() = mode.value

    fun remoteConfig() = RemoteConfig()

    fun setVolumeLevel(level: Int) {
        volume.value = level
        preferences.edit().putInt(KEY_VOLUME, level).apply()
    }

    fun setSpeechMode(speechMode: SpeechMode) {
        mode.value = speechMode
        // Stored by its index, which storedMode turns back into a mode through
        // SpeechMode.fromIndex.
        preferences.edit().putInt(KEY_MODE, speechMode.index).apply()
    }

    fun pause() {
        preferences.edit().putInt(KEY_VOLUME, volume.value).putInt(KEY_MODE, mode.value.index).apply()
    }

    fun resume() {
        volume.value = storedVolume()
        mode.value = storedMode()
    }

    /** The volume to speak at: the one set, else the stream's [current] one. */
    fun computeVolume(current: Int): Int = storedVolume().takeIf { it >= 0 } ?: current

    /**
     * -1 when no volume has been saved. computeVolume reads this, not the flow, and treats any
     * negative value as unset: a stored -1 with a current volume of 7 gives 7.
     */
    private fun storedVolume() = preferences.getInt(KEY_VOLUME, -1)

    /**
     * A mode that was never saved reads as index 0.
     */
    private fun storedMode() = SpeechMode.fromIndex(preferences.getInt(KEY_MODE, 0))

    companion object {
        private const val KEY_VOLUME = "volume"
        private const val KEY_MODE = "speech_mode"
    }
}
