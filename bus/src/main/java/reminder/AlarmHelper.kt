/*
 * Holds at most one tone generator. Start creates it and stop releases it; both are synchronized,
 * so concurrent calls cannot make a second one.
 */
package reminder

import android.media.AudioManager
import android.media.ToneGenerator

/** Rings the alarm tone on the alarm stream until [stopReminding] is called. */
class AlarmHelper {
    private var tone: ToneGenerator? = null

    @Synchronized
    fun startReminding() {
        // A second start while ringing is ignored.
        if (tone != null) return
        tone = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME).apply {
            startTone(ToneGenerator.TONE_CDMA_HIGH_L)
        }
    }

    @Synchronized
    fun stopReminding() {
        tone?.let {
            it.stopTone()
            it.release()
        }
        // Cleared so a later start can ring again; stopping when nothing rings does nothing.
        tone = null
    }
}
