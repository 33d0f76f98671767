/*
 * Stores the notification mode in the app preferences as its fixed code, not its position in the
 * enum.
 */
package org.valnerex.mobile.app.model

import org.valnerex.mobile.app.App

/** The kept push-notification mode, shared by the settings screen and the messaging service. */
object NotificationPrefs {
    private const val KEY = "key.notification_mode"

    enum class NotificationMode(private val code: Int) {
        OFF(0), MUTE(1), SOUND(2), VIBRATION(3), SOUND_VIBRATION(4);

        fun value(): Int = code
    }

    fun currentMode(): NotificationMode {
        val code = App.prefs().getInt(KEY, NotificationMode.SOUND_VIBRATION.value())
        // No stored value and an unknown code both give SOUND_VIBRATION; a stored 7, for example,
        // reads back as SOUND_VIBRATION.
        return NotificationMode.values().firstOrNull { it.value() == code } ?: NotificationMode.SOUND_VIBRATION
    }

    fun saveMode(mode: NotificationMode) {
        App.prefs().edit().putInt(KEY, mode.value()).apply()
    }
}
