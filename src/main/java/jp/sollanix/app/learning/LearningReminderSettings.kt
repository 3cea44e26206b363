package jp.sollanix.app.learning

/**
 * The time of day for the daily study reminder, 20:00 unless the user chose another.
 */
data class LearningReminderSettings(
    val hour: Int = 20,
    val minute: Int = 0,
)
