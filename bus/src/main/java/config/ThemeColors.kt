/*
 * Stores an on-or-off speech setting for each alarm id in a private SharedPreferences file, under
 * a key built from the id.
 */
package config

import android.content.Context

/** The alarms' speech setting, kept per alarm id. */
class ThemeColors(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * An alarm that was never set reads as off.
     */
    fun isSpeechEnabled(alarmId: Int): Boolean = preferences.getBoolean(key(alarmId), false)

    fun setSpeechEnabled(enabled: Boolean, alarmId: Int) {
        // apply writes to disk in the background, but the new value reads back from memory at
        // once.
        preferences.edit().putBoolean(key(alarmId), enabled).apply()
    }

    fun toggleSpeech(alarmId: Int) {
        setSpeechEnabled(!isSpeechEnabled(alarmId), alarmId)
    }

    /**
     * Alarm 5 is kept under "speech_5".
     */
    private fun key(alarmId: Int) = "speech_$alarmId"

    private companion object {
        const val PREFERENCES = "alarm_speech"
    }
}
