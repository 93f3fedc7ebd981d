/*
 * Passes texts to a TtsEngine, with the queue mode and audio stream chosen per call, and logs each
 * text.
 */
package audio

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.core.os.bundleOf
import logging.AppLogger
import tts.TtsEngine

/** Speaks texts on a shared [engine]; shutting the player down only stops what it says. */
class TtsPlayer(private val engine: TtsEngine, @Suppress("UNUSED_PARAMETER") context: Context) {
    /** Speaks [text] on the audio [stream], after what is being said or, [flush], in its place. */
    fun speak(text: String, stream: Int, flush: Boolean) {
        AppLogger.log("speak: $text")
        // true maps to QUEUE_FLUSH, which drops queued texts, and false appends with QUEUE_ADD.
        // The stream goes in the params bundle under KEY_PARAM_STREAM.
        engine.speak(text, if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, bundleOf(TextToSpeech.Engine.KEY_PARAM_STREAM to stream))
    }

    fun shutdown() {
        engine.stop()
    }
}
