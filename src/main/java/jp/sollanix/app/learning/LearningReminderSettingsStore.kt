/*
 * Keeps the reminder hour and minute in a private SharedPreferences file. read fills each missing
 * key from the LearningReminderSettings defaults separately, so a saved hour of 7 with no minute
 * reads as 7:00.
 */
package jp.sollanix.app.learning

import android.content.Context

/** 学習リマインダーの時刻の保存役。 */
class LearningReminderSettingsStore(context: Context) {
    private val preferences = context.getSharedPreferences("biyori_reminder", Context.MODE_PRIVATE)

    fun read(): LearningReminderSettings {
        val defaults = LearningReminderSettings()
        return LearningReminderSettings(
            hour = preferences.getInt(KEY_HOUR, defaults.hour),
            minute = preferences.getInt(KEY_MINUTE, defaults.minute),
        )
    }

    /**
     * apply writes to disk later, but the in-memory values change at once, so a read right after
     * sees them.
     */
    fun save(settings: LearningReminderSettings) {
        preferences.edit()
            .putInt(KEY_HOUR, settings.hour)
            .putInt(KEY_MINUTE, settings.minute)
            .apply()
    }

    private companion object {
        const val KEY_HOUR = "hour"
        const val KEY_MINUTE = "minute"
    }
}
