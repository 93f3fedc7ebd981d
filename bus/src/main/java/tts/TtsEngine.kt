/*
 * Wraps a platform TextToSpeech bound to the named engine package and passes settings and speech
 * straight through. The init callback gets true only for SUCCESS.
 */
package tts

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import java.util.Locale

/** The text-to-speech engine [enginePackage]; [onInit] hears whether it started. */
class TtsEngine(context: Context, enginePackage: String, onInit: (Boolean) -> Unit) {
    private val engine = TextToSpeech(context, { onInit(it == TextToSpeech.SUCCESS) }, enginePackage)

    fun setSpeechRate(rate: Float) = engine.setSpeechRate(rate)

    fun setPitch(pitch: Float) = engine.setPitch(pitch)

    fun setLanguage(locale: Locale) = engine.setLanguage(locale)

    /**
     * The text is also the utterance id, so speaking the same text twice reuses the id.
     */
    fun speak(text: String, queueMode: Int, params: Bundle) = engine.speak(text, queueMode, params, text)

    fun stop() = engine.stop()

    fun shutdown() = engine.shutdown()
}
